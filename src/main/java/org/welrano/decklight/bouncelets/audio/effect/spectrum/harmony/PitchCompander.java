package org.welrano.decklight.bouncelets.audio.effect.spectrum.harmony;

import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PhaseLockedVocoder;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

/**
 * Compresses or expands musical intervals around a center frequency: a partial at f moves to
 * center * (f / center)^factor. Factor 1 keeps the pitch, 0.5 halves every interval to the center
 * (an octave above becomes a tritone), 2 doubles them, -1 mirrors them like PitchMirror.
 * Partials that would land outside 20 Hz..22 kHz are dropped.
 */
public class PitchCompander extends PhaseLockedVocoder {

	public InDouble inCenterFreq = new InDouble("center", "Center frequency [Hz]", 440.0, 20.0, 20000.0);
	public InDouble inFactor = new InDouble("factor", "Interval factor", 1.0, -2.0, 2.0);

	private double centerBin;
	private double factor = 1;
	private double minBin;
	private double maxBin;

	public PitchCompander() {
		super("audio.effect.spectrum.harmony.pitch-compander", "Compress/expand pitch intervals around a center");
		inCenterFreq.setScaleType(ScaleType.LOG2);
		inCenterFreq.setSkillType(SkillType.SIMPLIFIED);
		inFactor.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	protected void setup() {
		super.setup();
		// Read every cycle: hzToBin depends on the block size, which setup may just have changed.
		centerBin = hzToBin(inCenterFreq.read());
		factor = inFactor.read();
		minBin = hzToBin(MIN_FREQ);
		maxBin = hzToBin(MAX_FREQ);
	}

	@Override
	protected double getModifiedFreq(int resultNum, double freq) {
		if (freq <= 0)
			return -1;
		double result = centerBin * Math.pow(freq / centerBin, factor);
		return result < minBin || result > maxBin ? -1 : result;
	}
}
