/*
 * Replaces each bin with twice its approximate magnitude, then gives it a phase from a table of
 * unity roots that steps from cycle to cycle. setup sizes the table from the speed, the block
 * duration and the overlap count. cycle advances two counters after the base class's work. process
 * rotates bin i by the current phase times i, wrapped to the table size.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import org.welrano.common.dsp.UnityRoots;
import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioMonoSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.utils.Log;

public class Helicopter extends AudioMonoSpectrumBouncelet {

	public InSpectrum inData = new InSpectrum("in", "Input audio spectrum");
	public InDouble inSpeed = new InDouble("speed", "Helicopter speed [Hz]", 12.0, 0.1, 100.0);
	public OutSpectrum outData = new OutSpectrum("out", "Output audio spectrum");

	/**
	 * The phase counter is split in two. curPhase0 counts within one group of nbPhases0 steps, and
	 * curPhase1 counts groups, up to nbPhases1.
	 */
	private int nbPhases0;
	private int curPhase0;
	private int nbPhases1;
	private int curPhase1;
	private Cmplx [] roots;
	
	public Helicopter() {
		super("audio.effect.spectrum.tone.helicopter", "Set all Fourier frequencies to the same phase", true);
		super.setSkillType(SkillType.ADVANCED);
		inSpeed.setScaleType(ScaleType.CUBEROOT);		
		inSpeed.setSkillType(SkillType.SIMPLIFIED);		
	}
		
	@Override
	protected void setup() {
		final double speed = inSpeed.read();
		final SpectrumData data = inData.peek();
		// Blocks per speed period are divided by the overlap count and clamped to at least 1. If
		// getRealDuration gave 0.005 at speed 12, then 1/12/0.005 = 16.67 truncates to 16, and
		// with overlap 4 that becomes 4.
		int phases1 = (int) (1.0 / speed / data.getRealDuration());
		final int phases0 = data.windowing.getOverlapping().intValue();
		phases1 /= phases0;
		if (phases1 < 1) {
			phases1 = 1;
		}
		// The table is fetched again when the speed changes, on first use, or when either count
		// changes. Its size is always nbPhases0*nbPhases1.
		if (inSpeed.isModified() || roots == null || phases0 != nbPhases0 || phases1 != nbPhases1) {
			nbPhases0 = phases0;
			nbPhases1 = phases1;
			Log.debug("Using {0}*{1} phases", nbPhases1, nbPhases0);
			roots = UnityRoots.getInstance().getRoots(nbPhases0*nbPhases1, nbPhases0*nbPhases1);
		}
	}

	@Override
	public void cycle() {
		super.cycle();
		// The counters count downward: curPhase0 wraps from -1 to nbPhases0-1, and only then does
		// curPhase1 step. With 4*4 phases, the combined phase starts at 0 and then runs 15, 14,
		// and so on.
		curPhase0--;
		if (curPhase0 < 0) {
			curPhase0 += nbPhases0;
			curPhase1--;
			if (curPhase1 < 0) {
				curPhase1 += nbPhases1;
			}
		}			
	}
	
	@Override
	public void process(Cmplx[] input, Cmplx[] output) {
		assert input.length == output.length;
		for (int i = 0; i < input.length; i++) {
			float mag = input[i].magApprox();
			output[i].set(mag*2.0f, 0.0f);
			int phase = curPhase0+curPhase1*nbPhases0;
			// The modulo keeps the index inside the table. Bin i turns i times as far as bin 1,
			// which gives a phase slope across the bins.
			int shift = (phase * i) % (nbPhases0*nbPhases1);
			output[i].mul(roots[shift]);
		}
	}
}
