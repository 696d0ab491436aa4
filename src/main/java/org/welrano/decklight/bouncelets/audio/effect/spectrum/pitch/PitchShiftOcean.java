/*
 * Shifts pitch directly in the frequency domain. Each input bin moves to the bin nearest its index
 * times the ratio and gets a phase rotation from a table of unity roots chosen by a running phase
 * counter. Each cycle, setup runs first: it rebuilds the roots table when the phase count changes,
 * and rebuilds a cycle of resampled windows when the phase count, ratio or window length changes.
 * process then fills the output spectrum and attaches the window for the current phase. The phase
 * count is the overlap factor times the combined external and internal zero padding, and the
 * counter wraps at that count.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.common.dsp.UnityRoots;
import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrumPreset;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.PortValueSetter;
import org.welrano.decklight.bouncelets.audio.ports.Presetter;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.utils.Log;

public class PitchShiftOcean extends Bouncelet {
	/**
	 * Each constant pushes a block size, overlap, internal zero padding and analysis and synthesis
	 * window through the setter; only BestTradeOff and Canon use windows other than Hann, and
	 * Canon uses the largest block, 65536.
	 */
	public enum Preset implements Presetter<PitchShiftOcean> {
		LowLatency {
			@Override
			public void apply(PitchShiftOcean b, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p512);
				setter.setOverlap(PowerOf2.p4);
				setter.setPortValue(b.inZeroPadding, PowerOf2.p4);
				setter.setAnalysisWindow(WindowType.Hann);
				setter.setSynthesisWindow(WindowType.Hann);
			}
		},
		Rhythm {
			@Override
			public void apply(PitchShiftOcean b, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p1024);
				setter.setOverlap(PowerOf2.p4);
				setter.setPortValue(b.inZeroPadding, PowerOf2.p2);
				setter.setAnalysisWindow(WindowType.Hann);
				setter.setSynthesisWindow(WindowType.Hann);
			}
		},
		Normal {
			@Override
			public void apply(PitchShiftOcean b, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p2048);
				setter.setOverlap(PowerOf2.p4);
				setter.setPortValue(b.inZeroPadding, PowerOf2.p1);
				setter.setAnalysisWindow(WindowType.Hann);
				setter.setSynthesisWindow(WindowType.Hann);
			}
		},
		Melody {
			@Override
			public void apply(PitchShiftOcean b, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p4096);
				setter.setOverlap(PowerOf2.p8);
				setter.setPortValue(b.inZeroPadding, PowerOf2.p1);
				setter.setAnalysisWindow(WindowType.Hann);
				setter.setSynthesisWindow(WindowType.Hann);
			}
		},
		Fastest {
			@Override
			public void apply(PitchShiftOcean b, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p2048);
				setter.setOverlap(PowerOf2.p2);
				setter.setPortValue(b.inZeroPadding, PowerOf2.p1);
				setter.setAnalysisWindow(WindowType.Hann);
				setter.setSynthesisWindow(WindowType.Hann);
			}
		},
		BestTradeOff {
			@Override
			public void apply(PitchShiftOcean b, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p2048);
				setter.setOverlap(PowerOf2.p16);
				setter.setPortValue(b.inZeroPadding, PowerOf2.p2);
				setter.setAnalysisWindow(WindowType.Kaiser50);
				setter.setSynthesisWindow(WindowType.Hann);
			}
		},
		Canon {
			@Override
			public void apply(PitchShiftOcean b, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p65536);
				setter.setOverlap(PowerOf2.p4);
				setter.setPortValue(b.inZeroPadding, PowerOf2.p1);
				setter.setAnalysisWindow(WindowType.Rectangular);
				setter.setSynthesisWindow(WindowType.Triangular);
			}
		};
	}

	public InSpectrum inSpectrum = new InSpectrum("in", "Input Spectrum");
	public InDouble inRatio = new InDouble("ratio", "Ratio between desired and original pitches", 1, 0.5, 2);
	public InSpectrumPreset<PitchShiftOcean, Preset> inPreset = new InSpectrumPreset<>(Preset.class, "Presets", "Predefined settings", Preset.Normal);
	/**
	 * Internal zero padding, 1 to 64: it multiplies the output bin count in setup and the phase
	 * count, on top of any padding the input spectrum already carries.
	 */
	public InPowerOf2 inZeroPadding = new InPowerOf2(true, "zeroPadding", "Zero padding factor", PowerOf2.p1,
			PowerOf2.p1, PowerOf2.p64);

	public OutSpectrum outSpectrum = new OutSpectrum("out", "Output Spectrum");

	// Dynamic variables
	/** Start phase of this cycle */
	private transient int curPhase;
	/**
	 * Overlap factor times full padding factor; it starts at 0, so the first setup always sees a
	 * change and rebuilds the roots and windows.
	 */
	private transient int nbPhases;
	/**
	 * Scratch value reused for every moved bin, so the inner loop works on one object.
	 */
	private transient Cmplx work = Cmplx.newCmplx();
	/**
	 * Root table indexed by the phase skew, 0 to nbPhases - 1; fetched again whenever nbPhases
	 * changes.
	 */
	private Cmplx[] roots;
	/**
	 * Window info shared by every output frame: built by setupWindows, with its current window
	 * swapped per phase in process.
	 */
	private WindowInfo windowing;

	public PitchShiftOcean() {
		super("audio.effect.spectrum.pitch.pitchshift-ocean", "Change the musical pitch without affecting the speed");
		super.setSkillType(SkillType.ADVANCED);
		inRatio.setScaleType(ScaleType.LOG2);
		inRatio.setSkillType(SkillType.SIMPLIFIED);
		inZeroPadding.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public void reset() {
		super.reset();
		// With curPhase at 0 the next frame uses the first window of the cycle and every phase
		// skew is 0, so no rotation is applied.
		curPhase = 0;
	}

	@Override
	public void cycle() {
		setup();
		process();
	}

	private void setup() {
		SpectrumData inData = inSpectrum.peek();

		int overlapFactor = inData.windowing.getOverlapping().intValue();
		int intPadFactor = inZeroPadding.read().intValue();
		int padFactor = inData.windowing.getZeroPadding().intValue() * intPadFactor;
		int nbPhases = overlapFactor * padFactor;

		boolean nbPhasesModified = nbPhases != this.nbPhases;
		boolean ratioModified = inRatio.isModified();
		if (nbPhasesModified) {
			this.nbPhases = nbPhases;
			this.roots = UnityRoots.getInstance().getRoots(nbPhases, nbPhases);
		}
		double ratio = inRatio.read().doubleValue();
		// Order matters: on the first cycle nbPhasesModified is true, so windowing.windowLength()
		// is not reached while windowing is still null.
		if (nbPhasesModified || ratioModified || inData.windowing.windowLength() != windowing.windowLength()) {
			// Recompute
			assert inData.windowing.cycleLength() == 1 : "Not implemented";
			// The rebuilt window cycle and the phase rotations both start from phase 0.
			curPhase = 0;
			setupWindows(inData.windowing.getWindow(), ratio, inData.windowing.getOverlapping(), padFactor);
			windowing.setWindowModified(true);
		} else {
			windowing.setWindowModified(false);
		}

		// Only the internal factor stretches the grid, keeping DC and top bins aligned: 1025 input
		// bins with internal padding 2 give 1024 * 2 + 1 = 2049 output bins.
		final int outBins = (inData.nbBins - 1) * intPadFactor + 1;
		outSpectrum.prepare(inData.nbChannels, outBins, inData.nbLayers, inData.hqxMode, null);
	}

	private void process() {
		SpectrumData inData = inSpectrum.peek();

		int extPadFactor = inData.windowing.getZeroPadding().intValue();
		int intPadFactor = inZeroPadding.read().intValue();
		int fullPadFactor = extPadFactor * intPadFactor;

		final double ratio = inRatio.read().doubleValue();

		SpectrumData outData = outSpectrum.get();

		for (int chan = 0; chan < outData.nbChannels; chan++) {
			Cmplx[] in = inData.data[chan];
			Cmplx[] out = outData.data[chan];
			// DC passes through unchanged; all other bins are cleared because several input bins
			// can round to the same target and are summed with add.
			out[0].set(in[0]);
			for (int i = 1; i < out.length; i++) {
				out[i].set(0, 0);
			}
			// Stepping by the external factor visits only bins on the unpadded grid; ip places
			// each on the output grid and k rounds ip * ratio, e.g. i = 4, external 2, internal 2,
			// ratio 1.5 gives ip = 8, k = 12. Targets at 0 or past the last bin are dropped.
			for (int i = extPadFactor; i < in.length; i += extPadFactor) {
				int ip = i * intPadFactor;
				final int k = (int) (ip * ratio + 0.5);
				if (k > 0 && k < out.length) {
					work.set(in[i]);
					if (fullPadFactor > 1) {
						work.mul(fullPadFactor);
					}
					// Non-negative (ip - k) modulo nbPhases; when k equals ip it yields nbPhases,
					// which the next line turns into skew 0. With nbPhases 8, ip 8, k 12 this is
					// 4, and at curPhase 3 the skew is 12 % 8 = 4, so roots[4] is applied.
					int cycleSkew = (ip > k) ? (ip - k) % nbPhases : nbPhases - (k - ip) % nbPhases;
					int phaseSkew = curPhase * cycleSkew % nbPhases;
					if (phaseSkew != 0) {
						work.mul(roots[phaseSkew]);
					}
					out[k].add(work);
				}
			}
		}
		// The current phase's window goes into the shared info before it is handed on; the counter
		// then advances so the next frame takes the next window, wrapping at nbPhases.
		windowing.setWindow(windowing.getWindowCycle()[curPhase]);
		outData.windowing = windowing;
		curPhase = (curPhase + 1) % nbPhases;
	}

	/**
	 * Setup analysis window in each phase
	 * 
	 * @param inWindow
	 *            original window from which we build the phase shifted windows
	 * @param ratio
	 *            the pitch shift ratio
	 * @param overlapping
	 *            the overlapping factor {@link PowerOf2}
	 * @param padFactor
	 *            the zero padding factor
	 */
	private void setupWindows(float inWindow[], double ratio, PowerOf2 overlapping, int padFactor) {
		Log.debug("Setup pitchshift windows, ratio {0}", ratio);
		int windowSize = inWindow.length;
		float[][] windowCycle = new float[nbPhases][windowSize];
		// Working on the padded grid, the scaled ratio splits into a floor step and a ceiling
		// step, and ceilAmount weights the two resampled windows.
		ratio = ratio * padFactor;
		// Remove decimal part
		int floorRatio = (int) ratio;
		int ceilRatio = floorRatio + 1;
		// Compute weight of ceiling value
		float ceilAmount = (float) ratio - floorRatio;
		for (int phase = 0; phase < nbPhases; phase++) {
			// (step - padFactor) modulo nbPhases, kept non-negative by adding nbPhases; the shift
			// is computed in long because windowSize * phase * step can exceed int range.
			int floorMinus1 = (floorRatio + (nbPhases - padFactor)) % nbPhases;
			int floorShift = (int) ((long) windowSize * phase * floorMinus1 / nbPhases);
			int ceilMinus1 = (ceilRatio + (nbPhases - padFactor)) % nbPhases;
			int ceilShift = (int) ((long) windowSize * phase * ceilMinus1 / nbPhases);
			float outWindow[] = windowCycle[phase];
			for (int i = 0; i < windowSize; i++) {
				// With windowSize 2048, padFactor 1, nbPhases 4 and ratio 1.5, the steps are 1 and
				// 2 with weight 0.5 and, at phase 1, shifts of 0 and 2048 * 1 * 1 / 4 = 512, so
				// outWindow[i] mixes inWindow[i] and inWindow[(2i + 512) % 2048] equally.
				int floorIndex = (i * floorRatio / padFactor + floorShift) % windowSize;
				int ceilIndex = (i * ceilRatio / padFactor + ceilShift) % windowSize;
				float w1 = inWindow[floorIndex];
				float w2 = inWindow[ceilIndex];
				// Convex sum
				outWindow[i] = w1 * (1 - ceilAmount) + w2 * (ceilAmount);
			}
		}
		// The base window stays null; process sets it each frame from this cycle.
		this.windowing = new WindowInfo(null, overlapping);
		this.windowing.setZeroPadding(PowerOf2.fromInt(padFactor));
		this.windowing.setWindowCycle(windowCycle);
	}

}
