package org.welrano.decklight.bouncelets.music.amplitude;

import org.welrano.decklight.bouncelets.music.AmCurve;
import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.bouncelets.music.ports.InTone;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

/**
 * Applies a tremolo effect (amplitude modulation) to the amplitude curve.
 */
public class Tremolo extends AmEffect {

	/** Input: the modulating tone. */
	public InTone inModulator = new InTone("tone", "Modulation tone");

	/** Input: modulation frequency. */
	public InDouble inFrequency = new InDouble("frequency", "Modulation frequency", 4.0, 0.01, 100.0);

	/** Input: modulation amplitude. */
	public InDouble inAmplitude = new InDouble("amplitude", "Modulation amplitude", 0.5, -2.0, 2.0);

	/** The ratio between Tone ticks and time. */
	private double timeRatio;

	/** The amplitude. */
	private double amplitude;

	/**
	 * Instantiates a new tremolo.
	 */
	public Tremolo() {
		super("music.amplitude.tremolo", "Modulate the amplitude curve using a tone");
		inFrequency.setScaleType(ScaleType.LOG2);
		inModulator.setSkillType(SkillType.SIMPLIFIED);
		inFrequency.setSkillType(SkillType.SIMPLIFIED);
		inAmplitude.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	protected boolean isModified() {
		if (inFrequency.isModified() || inAmplitude.isModified()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected boolean isCurveModified() {
		// The modulator is captured when the curve is built, so a new tone needs a rebuild.
		if (super.isCurveModified() || inModulator.isModified()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void updateParameters() {
		// Tones run at a nominal 440 Hz, so 4 Hz modulation scales time by 4/440. The wrapper
		// reads these fields on each call, so changes apply without a rebuild.
		timeRatio = inFrequency.read() / 440.0;
		amplitude = inAmplitude.read();
	}

	@Override
	protected AmCurve createTranform(AmCurve source) {

		final Tone modulator = inModulator.read();

		return new AmCurveWrapper(source) {

			@Override
			public double getAmplitude(double offTime, double elapsed) {
				double scaledElapsed = elapsed * timeRatio;
				// A negative offTime stays negative after scaling, so a held note still reads as
				// held.
				double scaledOffTime = offTime * timeRatio;
				// Sample the modulating tone at full amplitude
				double modulation = modulator.getSample(scaledOffTime, scaledElapsed, scaledElapsed);
				// Use modulation amplitude to find the new value
				modulation = 1.0 - modulation * amplitude / 2.0;
				// Apply modulation
				return source.getAmplitude(offTime, elapsed) * modulation;
			}

		};
	}

}
