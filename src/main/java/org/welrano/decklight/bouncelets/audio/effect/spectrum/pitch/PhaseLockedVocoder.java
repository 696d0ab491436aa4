/*
 * Pitch-shifts an input spectrum by moving whole bands of bins around spectral peaks. Each cycle,
 * setup rebuilds the working buffers whenever the spectrum layout, window, peak count or pick mode
 * changes. Process then finds peaks, band edges and interpolated peak frequencies once, on the
 * power summed over all channels. Each channel's bins are then shifted band by band toward the
 * frequency the subclass returns, with a per-bin phase rotation accumulated across cycles in
 * lastShifts.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import java.util.Arrays;

import org.welrano.common.math.Cmplx;
import org.welrano.common.math.FastMath;
import org.welrano.common.math.ParabolicInterpolator;
import org.welrano.common.math.ShellSort;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrumPreset;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.PortValueSetter;
import org.welrano.decklight.bouncelets.audio.ports.Presetter;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InInt;
import org.welrano.decklight.ports.InputPort;
import org.welrano.utils.Log;

/**
 * Subclasses supply getModifiedFreq, which receives and returns fractional bin positions rather
 * than Hz. They may override getNumberOfResults, getModifiedLevel, preSynthesize, minFreq and
 * maxFreq.
 */
public abstract class PhaseLockedVocoder extends Bouncelet {
	protected static final double MIN_FREQ = 20;
	/**
	 * fillHardBounds also maps maxFreq onto the end of the bin array, independent of the sample
	 * rate.
	 */
	protected static final double MAX_FREQ = 22000;
	/**
	 * Period, in cycles, of the magnitude renormalization of the accumulated rotation in
	 * synthesize.
	 */
	private static final int COUNTER_RESET = 20;

	public enum PickMode {
		Amplitude, LogScale
	};

	/**
	 * Each preset sets block size, overlap, windows and ports through the setter. The legacy ones
	 * choose Amplitude mode with the peak count at its maximum, which setup and pickPeaks treat as
	 * keeping every detected peak. They leave merging unset, since analyze only merges in LogScale
	 * mode.
	 */
	public enum Preset implements Presetter<PhaseLockedVocoder> {

		Normal("Normal") {
			@Override
			public void apply(PhaseLockedVocoder bouncelet, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p4096);
				setter.setOverlap(PowerOf2.p4);
				
				setter.setPortValue(bouncelet.inPeakCount, 250);
				setter.setPortValue(bouncelet.inFastApprox, false);
				setter.setPortValue(bouncelet.inPickMode, PickMode.LogScale);
				setter.setPortValue(bouncelet.inMerging, true);
				
				setter.setAnalysisWindow(WindowType.Hann);
				setter.setSynthesisWindow(WindowType.Hann);
			}
		},
		
		Fastest("Fastest") {
			@Override
			public void apply(PhaseLockedVocoder bouncelet, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p4096);
				setter.setOverlap(PowerOf2.p2);
				
				setter.setPortValue(bouncelet.inPeakCount, 80);
				setter.setPortValue(bouncelet.inFastApprox, true);
				setter.setPortValue(bouncelet.inPickMode, PickMode.LogScale);
				setter.setPortValue(bouncelet.inMerging, false);
				
				setter.setAnalysisWindow(WindowType.Hann);
				setter.setSynthesisWindow(WindowType.Hann);
			}
		},
		
		Rhythm("Rhythm") {
			@Override
			public void apply(PhaseLockedVocoder bouncelet, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p2048);
				setter.setOverlap(PowerOf2.p4);
				
				setter.setPortValue(bouncelet.inPeakCount, 100);
				setter.setPortValue(bouncelet.inFastApprox, false);
				setter.setPortValue(bouncelet.inPickMode, PickMode.LogScale);
				setter.setPortValue(bouncelet.inMerging, true);
				
				setter.setAnalysisWindow(WindowType.Hann);
				setter.setSynthesisWindow(WindowType.Hann);
			}
		},
		
		LegacyFast("LegacyFast") {
			@Override
			public void apply(PhaseLockedVocoder bouncelet, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p4096);
				setter.setOverlap(PowerOf2.p2);
				
				setter.setPortValue(bouncelet.inPeakCount, bouncelet.inPeakCount.getMaxValue().intValue());
				setter.setPortValue(bouncelet.inFastApprox, true);
				setter.setPortValue(bouncelet.inPickMode, PickMode.Amplitude);
				
				setter.setAnalysisWindow(WindowType.Hann);
				setter.setSynthesisWindow(WindowType.Hann);
			}
		},

		LegacyNormal("LegacyNormal") {
			@Override
			public void apply(PhaseLockedVocoder bouncelet, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p4096);
				setter.setOverlap(PowerOf2.p4);
				
				setter.setPortValue(bouncelet.inPeakCount, bouncelet.inPeakCount.getMaxValue().intValue());
				setter.setPortValue(bouncelet.inFastApprox, false);
				setter.setPortValue(bouncelet.inPickMode, PickMode.Amplitude);
				
				setter.setAnalysisWindow(WindowType.Hann);
				setter.setSynthesisWindow(WindowType.Hann);
			}
		},

		LegacyHighQuality("LegacyHighQuality") {
			@Override
			public void apply(PhaseLockedVocoder bouncelet, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p4096);
				setter.setOverlap(PowerOf2.p16);
				
				setter.setPortValue(bouncelet.inPeakCount, bouncelet.inPeakCount.getMaxValue().intValue());
				setter.setPortValue(bouncelet.inFastApprox, false);
				setter.setPortValue(bouncelet.inPickMode, PickMode.Amplitude);
				
				setter.setAnalysisWindow(WindowType.Hann);
				setter.setSynthesisWindow(WindowType.HannShrink4);
			}
		},

		GoodQuality("Good Quality") {
			@Override
			public void apply(PhaseLockedVocoder bouncelet, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p4096);
				setter.setOverlap(PowerOf2.p8);
				
				setter.setPortValue(bouncelet.inPeakCount, 400);
				setter.setPortValue(bouncelet.inFastApprox, false);
				setter.setPortValue(bouncelet.inPickMode, PickMode.LogScale);
				setter.setPortValue(bouncelet.inMerging, true);
				
				setter.setAnalysisWindow(WindowType.Hann);
				setter.setSynthesisWindow(WindowType.Hann);
			}
		},

		
		HighQuality("High Quality") {
			@Override
			public void apply(PhaseLockedVocoder bouncelet, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p4096);
				setter.setOverlap(PowerOf2.p16);
				
				setter.setPortValue(bouncelet.inPeakCount, 500);
				setter.setPortValue(bouncelet.inFastApprox, false);
				setter.setPortValue(bouncelet.inPickMode, PickMode.LogScale);
				setter.setPortValue(bouncelet.inMerging, true);
				
				setter.setAnalysisWindow(WindowType.Hann);
				setter.setSynthesisWindow(WindowType.Hann);
			}
		},

		BestQuality("Best Quality") {
			@Override
			public void apply(PhaseLockedVocoder bouncelet, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p4096);
				setter.setOverlap(PowerOf2.p32);
				
				setter.setPortValue(bouncelet.inPeakCount, 400);
				setter.setPortValue(bouncelet.inFastApprox, false);
				setter.setPortValue(bouncelet.inPickMode, PickMode.LogScale);
				setter.setPortValue(bouncelet.inMerging, true);
				
				setter.setAnalysisWindow(WindowType.Hann);
				setter.setSynthesisWindow(WindowType.HannShrink4);
			}
		},

		;

		private final String name;

		private Preset(String name) {
			this.name = name;
		}

		/**
		 * Returns the display label given to the constant, e.g. "Good Quality" for GoodQuality.
		 */
		@Override
		public String toString() {
			return name;
		}
	};

	public InSpectrum inSpectrum = new InSpectrum("in", "Input audio spectrum");
	public InSpectrumPreset<PhaseLockedVocoder, Preset> inPreset = new InSpectrumPreset<PhaseLockedVocoder, Preset>(
			Preset.class, "Presets", "Predefined settings", Preset.Normal);
	public InputPort<PickMode> inPickMode = new InputPort<PickMode>(
			PickMode.class, "pickMode", "Peak picking mode", PickMode.LogScale);
	public InInt inPeakCount = new InInt("peakCount",
			"Maximum number of peak frequencies", 200, 10, 500);
	public InBoolean inFastApprox = new InBoolean("approx",
			"Use faster approximations", false);
	public InBoolean inMerging = new InBoolean("merging",
			"Allow band merging (LogScale mode only)", true);
	
	
	public OutSpectrum outSpectrum = new OutSpectrum("out",
			"Output audio spectrum");

	// caching data between cycles
	private float[] srcPowerMags;
	/**
	 * Refilled for each channel in turn and read only by shiftPeakRegion to restore magnitudes.
	 */
	private float[] inputPowerMags;
	private int[] peakIndexes;
	private int maxPeaks;
	private int nbPeaks;
	/**
	 * Fixed log-spaced band edges computed in setup; pickBounds searches around them every cycle.
	 */
	private int[] hardBounds;
	/**
	 * bounds[p] is the exclusive end of band p and the start of band p+1, so nbPeaks bands use
	 * nbPeaks-1 entries.
	 */
	private int[] bounds;
	/**
	 * Interpolated peak positions in fractional bins, one per band.
	 */
	private double[] freqs;
	/**
	 * Scratch values reused without allocation; rotation is set by synthesize and then read by
	 * shiftPeakRegion.
	 */
	private Cmplx temp = Cmplx.newCmplx();
	private Cmplx rotation = Cmplx.newCmplx();
	/**
	 * Indexed [result][channel][bin]: the phase rotation reached by each bin last cycle, continued
	 * by the next cycle's band containing that bin.
	 */
	private Cmplx[][][] lastShifts;
	private int counter;
	private int fftSize;

	public PhaseLockedVocoder(String name, String description,
			boolean isTarget) {
		super(name, description, isTarget);
		initialize();
	}

	public PhaseLockedVocoder(String name, String description) {
		super(name, description);
		initialize();
	}

	private void initialize() {
		super.setSkillType(SkillType.ADVANCED);
		inPreset.setSkillType(SkillType.NORMAL);
		inPeakCount.setSkillType(SkillType.ADVANCED);
		inPeakCount.setScaleType(ScaleType.CUBEROOT);
		inPickMode.setSkillType(SkillType.ADVANCED);
		inFastApprox.setSkillType(SkillType.ADVANCED);
		inMerging.setSkillType(SkillType.EXPERT);

	}

	/**
	 * Example: at a 44100 Hz sample rate and fftSize 4096, bin 10 gives 10 * 44100 / 4096 ≈ 107.7
	 * Hz.
	 */
	protected final double binToHz(double freq) {
		return freq * AudioConfig.getSampleRate() / fftSize;
	}

	protected final double hzToBin(double freq) {
		return freq * fftSize / AudioConfig.getSampleRate();
	}

	@Override
	public void cycle() {
		setup();
		process();
	}

	protected void setup() {
		SpectrumData inData = inSpectrum.peek();

		boolean changes = outSpectrum.prepare(inData);

		// inFastApprox and inMerging are absent because they are read afresh every cycle and need
		// no reallocation.
		changes |= inData.windowing.isWindowModified()
				|| inPeakCount.isModified() || inPickMode.isModified();

		SpectrumData outData = outSpectrum.get();

		if (changes) {
			Log.debug("LockedVocoder reseting");
			srcPowerMags = new float[outData.nbBins];
			inputPowerMags = new float[outData.nbBins];

			peakIndexes = new int[outData.nbBins];
			maxPeaks = inPeakCount.read();
			// Amplitude mode at the maximum peak count raises maxPeaks to half the bins. pickPeaks
			// then skips truncation, and isPeak keeps detected peaks at least three bins apart.
			if (inPickMode.read() == PickMode.Amplitude
					&& maxPeaks == inPeakCount.getMaxValue()
					&& maxPeaks < inData.nbBins / 2) {
				maxPeaks = inData.nbBins / 2; // allocate enough
			}
			hardBounds = new int[maxPeaks - 1];
			bounds = new int[maxPeaks - 1];
			freqs = new double[maxPeaks];
			// Must follow the allocation of srcPowerMags, whose length it reads; it also sets
			// nbPeaks, possibly below maxPeaks.
			fillHardBounds();

			lastShifts = new Cmplx[getNumberOfResults()][][];
			for (int r = 0; r < getNumberOfResults(); r++) {
				lastShifts[r] = Cmplx.newArray(outData.nbChannels,
						outData.nbBins);
				for (int i = 0; i < lastShifts[r].length; i++) {
					for (int j = 0; j < lastShifts[r][i].length; j++) {
						// Starting at 1+0i makes each band's first rotation equal to its own
						// phaseSkew.
						lastShifts[r][i][j].set(1.0f, 0.0f);
					}
				}
			}

			fftSize = inData.getNbFrames();
		}
	}

	protected void process() {
		SpectrumData inData = inSpectrum.read();
		SpectrumData outData = outSpectrum.get();

		int overlap = inData.windowing.getOverlapping().intValue();

		// Analysis runs once on the summed spectrum, so every channel is shifted with identical
		// peaks, bounds and frequencies.
		analyze(inData.data, srcPowerMags);

		for (int chan = 0; chan < inData.nbChannels; chan++) {
			fillPowerMags(inData.data[chan], inputPowerMags);
			Cmplx[] input = preSynthesize(inData.data[chan], nbPeaks, bounds);
			synthesize(input, outData.data[chan], overlap, chan);
		}

		// Advanced only after all channels, so each channel sees the same normalization decision
		// within a cycle.
		counter = (counter + 1) % COUNTER_RESET;
	}

	/**
	 * Hook run on each channel before synthesis; the array it returns is what gets shifted. The
	 * default passes the input through unchanged.
	 */
	protected Cmplx[] preSynthesize(Cmplx[] input, int nbPeaks, int[] bounds) {
		return input;
	}

	private void analyze(Cmplx[][] input, float[] powerMags) {
		PickMode mode = inPickMode.read();

		fillPowerMags(input, powerMags);

		if (mode.equals(PickMode.Amplitude)) {
			// Amplitude mode finds peaks first and puts bounds between them; LogScale fixes bounds
			// first and looks for a peak inside each band.
			pickPeaks(powerMags, maxPeaks);
			fillBounds();
		} else if (mode.equals(PickMode.LogScale)) {
			pickBounds();
			fillPeaks();
			if (inMerging.read()) {
				mergePeaks();
			}
		}

		fillPeakFrequencies();
	}

	private void fillPowerMags(Cmplx[][] input, float[] powerMags) {
		// sum of power magnitudes over all channels
		Cmplx[] in = input[0];
		for (int i = 0; i < in.length; i++) {
			powerMags[i] = in[i].powerMag();
		}

		for (int chan = 1; chan < input.length; chan++) {
			in = input[chan];
			for (int i = 0; i < in.length; i++) {
				powerMags[i] += in[i].powerMag();
			}
		}
	}

	private void fillPowerMags(Cmplx[] in, float[] powerMags) {
		for (int i = 0; i < in.length; i++) {
			powerMags[i] = in[i].powerMag();
		}
	}

	private void pickPeaks(float[] mags, int maxPeaks) {
		// detect peaks
		nbPeaks = 0;
		for (int i = 0; i < mags.length; i++) {
			if (isPeak(i)) {
				peakIndexes[nbPeaks++] = i;
			}
		}

		// keep only the highest valued ones
		if (maxPeaks < inPeakCount.getMaxValue() && nbPeaks > maxPeaks) {
			ShellSort.sort(peakIndexes, mags, nbPeaks);
			if (nbPeaks > maxPeaks) {
				nbPeaks = maxPeaks;
			}
			Arrays.sort(peakIndexes, 0, nbPeaks);
		}
	}

	private void fillBounds() {
		// fill bounds with point of least energy between peaks
		for (int p = 0; p < nbPeaks - 1; p++) {
			int start = peakIndexes[p];
			int stop = peakIndexes[p + 1];
			assert start < stop;

			double min = Double.MAX_VALUE;
			int bound = (start + stop) / 2;

			for (int i = start; i < stop; i++) {
				double level = getSrcMag(i) + getSrcMag(i + 1);
				if (level < min) {
					min = level;
					bound = i;
				}
			}

			bounds[p] = bound;
		}
	}

	protected double minFreq() {
		return MIN_FREQ;
	}
	
	protected double maxFreq() {
		return MAX_FREQ;
	}

	/**
	 * With 250 peaks between 20 Hz and 22000 Hz, the first edge is at about 20.6 Hz. For 2048 bins
	 * that is bin (int)(1.915+0.5)=2; the second edge, also rounding to 2, is pushed to 3. Low
	 * edges are forced one bin apart this way.
	 */
	private void fillHardBounds() {
		// fill bounds on logarithmic scale before pick peaks
		nbPeaks = maxPeaks;

		double minFreq = minFreq();

		double maxFreq = maxFreq();

		double logMax = Math.log(maxFreq);
		double logMin = Math.log(minFreq);

		int prevBin = 0;

		for (int p = 0; p < nbPeaks - 1; p++) {
			double logPos = logMin + (logMax - logMin) * (p + 1) / nbPeaks;
			double pos = Math.exp(logPos);

			int binNum = (int) (pos * srcPowerMags.length / maxFreq + 0.5);
			if (binNum < prevBin + 1) {
				binNum = prevBin + 1;
			}
			if (binNum >= srcPowerMags.length) {
				// An edge reaching the array end cuts the band count to the edges already placed.
				nbPeaks = p;
				break;
			}
			hardBounds[p] = binNum;
			prevBin = binNum;
		}
	}

	private void pickBounds() {
		// pick bins with lowest energy between peaks on logarithmic scale
		for (int p = 0; p < nbPeaks - 1; p++) {
			int start = p == 0 ? 1 : (hardBounds[p - 1] + hardBounds[p] + 1)/ 2 ;
			int stop = p == nbPeaks - 2 ? srcPowerMags.length - 2
					: (hardBounds[p] + hardBounds[p + 1]) / 2;
			double min = Double.MAX_VALUE;
			int bound = hardBounds[p];

			for (int i = start; i < stop; i++) {
				double value = getSrcMag(i) + getSrcMag(i + 1);
				if (value < min) {
					min = value;
					bound = i + 1;
				}
			}
			bounds[p] = bound;
		}
	}

	private void fillPeaks() {
		// locate peaks bins within bounds
		for (int p = 0; p < nbPeaks; p++) {
			int lower = p == 0 ? 0 : bounds[p - 1];
			int upper = p == nbPeaks - 1 ? srcPowerMags.length - 1 : bounds[p];
			assert lower < upper;

			// detect highest bin within margins
			double max = -1.0;
			int peakIndex = (upper + lower) / 2;
			for (int i = lower; i < upper; i++) {
				double level = srcPowerMags[i];
				if (level > max) {
					max = level;
					peakIndex = i;
				}
			}
			// tracks the peak
			while (!isLocalPeak(peakIndex)) {
				double prev = getSrcMag(peakIndex - 1);
				double next = getSrcMag(peakIndex + 1);

				if (prev == next) {
					break;
				}
				if (prev > next) {
					if (peakIndex == 0) {
						break;
					}
					peakIndex--;
				} else {
					if (peakIndex == srcPowerMags.length - 1) {
						break;
					}
					peakIndex++;
				}
			}
			peakIndexes[p] = peakIndex;

		}
	}

	/**
	 * When bands climbed out to the same peak as a band holding that peak inside itself, the
	 * holding band's edges are widened over them. E.g. band 3 holds its peak, bands 4 and 5
	 * reached the same bin, and band 6 did not; bounds[3..5] all become band 5's upper edge. Bands
	 * 4 and 5 become empty and synthesize skips them.
	 */
	private void mergePeaks() {
		int mergeBin = -1;
		int mergeBand = -1;
		int upperBin = -1;
		for (int p = 0; p < nbPeaks; p++) {
			int index = peakIndexes[p];
			int lower = getLowerBound(p);
			int upper = getUpperBound(p);
			if (upper > lower) {
				if (index >= lower && index < upper) {
					mergeAnyPeakUpper(mergeBand, p, upperBin);

					mergeBand = p;
					mergeBin = index;
					upperBin = -1;
				} else if (peakIndexes[p]==mergeBin){
					upperBin = upper;
				} else {
					mergeAnyPeakUpper(mergeBand, p, upperBin);
					mergeBand = -1;
				}
			}
		}
		// in case last band reached border of input
		mergeAnyPeakUpper(mergeBand, nbPeaks - 1, upperBin);

		mergeBin = -1;
		mergeBand = -1;
		int lowerBin = -1;

		// Same merge toward lower bands. Bands emptied by the forward pass fail upper > lower and
		// do not break a pending merge.
		for (int p = nbPeaks - 1; p >= 0; p--) {
			int index = peakIndexes[p];
			int lower = getLowerBound(p);
			int upper = getUpperBound(p);
			if (upper > lower) {
				if (index >= lower && index < upper) {
					mergeAnyPeakLower(mergeBand, p, lowerBin);
					mergeBand = p;
					mergeBin = index;
					lowerBin = -1;
				} else if (peakIndexes[p]==mergeBin){
					lowerBin = lower;
				} else {
					mergeAnyPeakLower(mergeBand, p, lowerBin);
					mergeBand = -1;
				}
			}
		}
		mergeAnyPeakLower(mergeBand, 0, lowerBin);
	}

	/**
	 * Sets bounds[centerBand..upperBand-1] to upperBin; does nothing if no merge is pending.
	 */
	private void mergeAnyPeakUpper(int centerBand, int upperBand, int upperBin) {
		if (centerBand < 0 || upperBin < 0) {
			return;
		}
		for (int i = centerBand; i < upperBand; i++) {
			bounds[i] = upperBin;
		}
	}

	/**
	 * Sets bounds[lowerBand..centerBand-1] to lowerBin, moving the centre band's lower edge down.
	 */
	private void mergeAnyPeakLower(int centerBand, int lowerBand, int lowerBin) {
		if (centerBand < 0 || lowerBin < 0) {
			return;
		}
		for (int i = centerBand; i > lowerBand; i--) {
			bounds[i - 1] = lowerBin;
		}
	}

	private int getUpperBound(int p) {
		return p == nbPeaks - 1 ? srcPowerMags.length - 1 : bounds[p];
	}

	private int getLowerBound(int p) {
		return p == 0 ? 0 : bounds[p - 1];
	}

	/**
	 * Fits a parabola through the dB levels of the peak and its two neighbours to get a fractional
	 * bin. A non-finite offset falls back to the integer bin.
	 */
	private void fillPeakFrequencies() {
		// use peak frequencies with parabolic interpolation
		for (int p = 0; p < nbPeaks; p++) {
			int index = peakIndexes[p];
			double cur = AudioMath.powerLevelToDb0(getSrcMag(index));
			double prev = AudioMath.powerLevelToDb0(getSrcMag(index - 1));
			double next = AudioMath.powerLevelToDb0(getSrcMag(index + 1));

			double center = index
					+ ParabolicInterpolator.interpolateX(prev, cur, next);

			if (Double.isInfinite(center) || Double.isNaN(center)) {
				center = index;
			}
			freqs[p] = center;
		}
	}

	/**
	 * Needs a strict rise over both bins below and no rise over both above, so two peaks are
	 * always at least three bins apart. Out-of-range neighbours read as 0.
	 */
	private boolean isPeak(int index) {
		float current = getSrcMag(index);
		float prev = getSrcMag(index - 1);
		float next = getSrcMag(index + 1);
		float prev2 = getSrcMag(index - 2);
		float next2 = getSrcMag(index + 2);

		if (current > prev && current > prev2 && current >= next
				&& current >= next2) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isLocalPeak(int index) {
		float current = getSrcMag(index);
		float prev = getSrcMag(index - 1);
		float next = getSrcMag(index + 1);

		if (current > prev && current >= next) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads outside the array return 0, letting edge bins be compared without bounds checks.
	 */
	private float getSrcMag(int index) {
		if (index < 0 || index >= srcPowerMags.length) {
			return 0;
		}
		return srcPowerMags[index];
	}

	/**
	 * Climbs like fillPeaks toward the larger neighbour, returning the local peak's power. It
	 * returns bin 0's value if the climb reaches 0, and 0 if it runs past the last bin.
	 */
	protected float getNearestPeakMag(int binNum) {
		while (binNum > 0 && binNum < srcPowerMags.length
				&& !isLocalPeak(binNum)) {
			float prevMag = getSrcMag(binNum - 1);
			float nextMag = getSrcMag(binNum + 1);
			if (nextMag > prevMag) {
				binNum++;
			} else {
				binNum--;
			}
		}
		return getSrcMag(binNum);
	}

	/**
	 * The range check uses srcPowerMags, which setup allocates with the same length.
	 */
	private float getInputMag(int index) {
		if (index < 0 || index >= srcPowerMags.length) {
			return 0;
		}
		return inputPowerMags[index];
	}

	/**
	 * Count of separately shifted copies summed into the output, each with its own phase memory in
	 * lastShifts.
	 */
	protected int getNumberOfResults() {
		return 1;
	}

	protected abstract double getModifiedFreq(int resultNum, double freq);

	/**
	 * A zero level makes synthesize skip the band for that result.
	 */
	protected float getModifiedLevel(int resultNum, double freq) {
		return 1;
	}

	private void synthesize(Cmplx[] in, Cmplx[] out, int overlap, int chan) {
		// clear result
		for (int i = 0; i < out.length; i++) {
			out[i].clear();
		}

		boolean fastApprox = inFastApprox.read();

		for (int r = 0; r < getNumberOfResults(); r++) {

			for (int p = 0; p < nbPeaks; p++) {
				int startIndex = p == 0 ? 0 : bounds[p - 1];
				// The last band runs to the end of the output, covering any bins past the last
				// bound.
				int stopIndex = p == nbPeaks - 1 ? out.length : bounds[p];
				double srcFreq = freqs[p];

				float level = getModifiedLevel(r, srcFreq);
				if (stopIndex > startIndex && level != 0) {
					double dstFreq = getModifiedFreq(r, srcFreq);

					// Non-positive target frequencies drop the band from that result.
					if (dstFreq > 0) {

						double binShift = dstFreq - srcFreq;

						if (fastApprox) {
							binShift = Math.floor(binShift + 0.5);
						}

						// A shift of binShift bins advances phase by 2π·binShift/overlap per hop;
						// e.g. overlap 4 and a one-bin shift give -π/2 per cycle.
						double phaseSkew = -binShift * 2 * Math.PI / overlap;

						if (fastApprox) {
							rotation.re = (float) FastMath
									.fastCos(phaseSkew);
							rotation.im = (float) FastMath
									.fastSin(phaseSkew);
						} else {
							rotation.re = (float) Math.cos(phaseSkew);
							rotation.im = (float) Math.sin(phaseSkew);
						}

						// Continues the rotation stored last cycle at this band's peak bin, so a
						// peak keeps phase continuity even when its band edges move.
						Cmplx lastShift = lastShifts[r][chan][peakIndexes[p]];
						rotation.mul(lastShift);

						if (counter == 0) {
							// normalize
							rotation.mul(1.0f / rotation.mag());
						}

						if (Float.isNaN(rotation.re)
								|| Float.isNaN(rotation.im)) {
							throw new IllegalStateException();
						}

						shiftPeakRegion(in, out, chan, fastApprox, startIndex,
								stopIndex, binShift, level);

						// Stores the rotation on every bin of the band, so the next cycle's peak
						// finds it wherever it lands in this region.
						for (int i = startIndex; i < stopIndex; i++) {
							lastShifts[r][chan][i].set(rotation);
						}
					}
				}
			}
		}
	}

	/**
	 * Moves each bin to its rounded destination and rotates it; out-of-range destinations are
	 * dropped. Results are added, so overlapping bands and results sum.
	 */
	private void shiftPeakRegion(Cmplx[] in, Cmplx[] out, int chan,
			boolean fastApprox, int startIndex, int stopIndex,
			double binShift, float level) {

		for (int src = startIndex; src < stopIndex; src++) {
			int dst = (int) Math.floor(src + binShift + 0.5);
			if (dst >= 0 && dst < in.length) {
				temp.set(in[src]);
				temp.mul(rotation);

				if (!fastApprox) {
					// Rounding loses the fractional shift, so the magnitude is interpolated at the
					// exact source position. E.g. binShift 2.3 and src 10 give dst 12 and source
					// 9.7, so mag = mag9 + (mag10 - mag9) * 0.7 in amplitude.
					double org1 = dst - binShift;
					int org0 = (int) Math.floor(org1);
					int org11 = org0 + 1;

					double w1 = org1 - org0;
					double mag0 = Math.sqrt(getInputMag(org0));
					double mag1 = Math.sqrt(getInputMag(org11));
					double mag = mag0 + (mag1 - mag0) * w1;
					double cur = temp.magApprox();
					if (cur > 0) {
						temp.mul((float) (mag / cur));
					}
				}

				temp.mul(level);
				out[dst].add(temp);
			}
		}
	}
}
