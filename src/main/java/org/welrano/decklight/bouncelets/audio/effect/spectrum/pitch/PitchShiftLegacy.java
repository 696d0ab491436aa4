/*
 * Shifts the pitch of a spectrum stream with a phase vocoder. Each cycle estimates a true
 * frequency per bin from the phase advance between frames, moves magnitudes and frequencies to bin
 * round(i*ratio), and rebuilds the output phases by accumulating the new frequencies. setup must
 * run before process because it reallocates the working arrays and phase histories whenever the
 * input format or window changes. Phase comes from the sum of all channels, while magnitude comes
 * from each channel itself, so all channels share the same frequency estimates. The
 * inMags..outFreqs arrays are scratch space handed from analyze to pitchShift to synthesize for
 * one channel at a time.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import java.util.Arrays;

import org.welrano.common.math.Cmplx;
import org.welrano.common.math.FastMath;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WindowFactory;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrumPreset;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.PortValueSetter;
import org.welrano.decklight.bouncelets.audio.ports.Presetter;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;

/**
 * Default, linear pitch shifting
 */
public class PitchShiftLegacy extends Bouncelet {

	/**
	 * Each preset sets the overlap, the synthesis window and the integer-ratio lock together.
	 * HighQuality uses 64-fold overlap, a shrunk Hann window and turns the lock on.
	 */
	public enum Preset implements Presetter<PitchShiftLegacy> {
		Normal {
			@Override
			public void apply(PitchShiftLegacy bouncelet, PortValueSetter setter) {
				setter.setOverlap(PowerOf2.p4);
				setter.setSynthesisWindow(WindowType.Hann);
				setter.setPortValue(bouncelet.inLockInt, false);
			}
		},
		HighQuality {
			@Override
			public void apply(PitchShiftLegacy bouncelet, PortValueSetter setter) {
				setter.setOverlap(PowerOf2.p64);
				setter.setSynthesisWindow(WindowType.HannShrink16);
				setter.setPortValue(bouncelet.inLockInt, true);
			}
		}
	}
	
	private static final float pi = (float) Math.PI;
	
	public InSpectrum inSpectrum = 
			new InSpectrum("in", "Input audio spectrum");
	public InDouble inRatio = 
			new InDouble("ratio", "Pitch shift ratio", 1.0, 0.25, 4.0); 
	public InSpectrumPreset<PitchShiftLegacy, Preset> inPreset = 
			new InSpectrumPreset<>(Preset.class, "Preset", "Predefined settings", Preset.Normal);
	public InBoolean inLockInt = 
			new InBoolean("lock", "Lock phase for integer ratios", false); 
	public OutSpectrum outSpectrum = 
			new OutSpectrum("out", "Output audio spectrum");
	
	/* Processing */
	private Cmplx[] source;
    /**
     * Holds the phase of the previous frame per channel and bin. The input history measures phase
     * advance, and the output history accumulates synthesized phase.
     */
    private float[][] prevInAngles;
    private float[][] prevOutAngles;
    private float[] inMags;
    private float[] inFreqs;
    private float[] outMags;
    private float[] outFreqs;
    /**
     * This is the expected per-bin phase rotation between frames, -2π/overlap. With overlap 4 it
     * is -π/2 per bin index.
     */
    private float overlapShiftAngle;

	public PitchShiftLegacy() {
		super("audio.effect.spectrum.pitch.pitchshift-legacy", "Change the musical pitch without affecting the speed");
		super.setSkillType(SkillType.ADVANCED);
		inRatio.setScaleType(ScaleType.LOG2);
		inLockInt.setSkillType(SkillType.ADVANCED);
	}
	
	@Override
	public void cycle() {
		setup();
		process();
	}
	
	/**
	 * Setup processing that is necessary to generate the processing result
	 */
	private void setup() {
        // Prepare phase information
		SpectrumData inData = inSpectrum.peek();
        // When prepare reports a change, or the input window was modified, every buffer is
        // rebuilt, which also resets both phase histories.
        boolean changes = outSpectrum.prepare(inData, null);
        changes |= inData.windowing.isWindowModified();
        SpectrumData outData = outSpectrum.get();
        if (changes) {
            source = Cmplx.newArray(inData.nbBins);
            // The output gets a rectangular window that keeps the input's overlap, and is flagged
            // modified so the change is visible downstream.
            float[] window = WindowFactory.getWindow(WindowType.Rectangular, outData.getNbFrames());
            outData.windowing = new WindowInfo(window, inData.windowing.getOverlapping());
            outData.windowing.setWindowModified(true);
            prevInAngles = new float[outData.nbChannels][outData.nbBins];
            prevOutAngles = new float[outData.nbChannels][outData.nbBins];
            inMags = new float[outData.nbBins];
            inFreqs = new float[outData.nbBins];
            outMags = new float[outData.nbBins];
            outFreqs = new float[outData.nbBins];

            int overlap = inData.windowing.getOverlapping().intValue();
            overlapShiftAngle = -2 * pi / overlap;

            for (int chan = 0; chan < outData.nbChannels; chan++) {
            	for (int i = 0; i < outData.nbBins; i++) {
            		prevInAngles[chan][i] = (float)FastMath.wrap(i * overlapShiftAngle);
            		prevOutAngles[chan][i] = (float)FastMath.wrap(i * overlapShiftAngle);
            	}
            }
        } else {
            // The flag is cleared on unchanged cycles so a window change is reported for one cycle
            // only.
            outData.windowing.setWindowModified(false);
        }
        
        // Clear phase info if phase locking is enabled in harmonic mode
        if (inRatio.isModified() || inPreset.isModified()) {
            // Both phase histories are zeroed only when the lock is on and the ratio is a whole
            // number. A ratio of 2.0 clears them, while 1.5 leaves them as they are.
            if (inLockInt.read()) {
                inPreset.read();
            	double ratio = inRatio.read();
            	if (ratio == Math.round(ratio)) {
            		for (int c = 0; c < prevInAngles.length; c++) {
                        Arrays.fill(prevInAngles[c], 0);
                        Arrays.fill(prevOutAngles[c], 0);
            		}
            	}
            }
        }
	}
	
	/**
	 * Actual processing
	 */
    private void process() {
        SpectrumData inData = inSpectrum.read();
        SpectrumData outData = outSpectrum.get();

        double ratio = inRatio.read();
        int overlap = inData.windowing.getOverlapping().intValue();
        
        // Turn stereo to mono by summing all channels
        inData.fillSum(source);
        
        // For each channel, analyze, pitchShift and synthesize must run in this order because they
        // pass data through the shared scratch arrays. The next channel then overwrites those
        // arrays.
        for (int chan = 0; chan < inData.nbChannels; chan++) {
        	analyze(source, inData.data[chan], prevInAngles[chan], overlap);
        	pitchShift(ratio);
        	synthesize(outData.data[chan], prevOutAngles[chan], overlap);
        }
    }
    
    /**
     * Analyze peaks
     * @param src all summed inputs
     * @param in one real input channel
     * @param lastAngles phases of the previous frame, updated in place
     * @param overlap overlap factor
     */
    private void analyze(Cmplx[] src, Cmplx[] in, float[] lastAngles, int overlap) {
        assert src.length == in.length;
        
        for (int i = 0; i < in.length; i++) {
            float freq = i;
            float inMag;
            float inAngle = src[i].phi();

            // Compensate for phase rotation when doing Hann overlapping
            float inExpDiff = (float)FastMath.wrap(i * overlapShiftAngle);
            
            // The wrapped deviation from the expected advance, scaled by overlap/2π, becomes a
            // fractional bin offset. With overlap 4, a deviation of π/2 adds 1, so bin 10 is
            // estimated at 11.
            float inDiff = (float)FastMath.wrap(inAngle - inExpDiff - lastAngles[i]);
            inDiff = inDiff * overlap / (2 * pi);
            
            freq += inDiff;
            // Magnitude is taken from this channel's own spectrum, while the phase above came from
            // the summed source.
            inMag = in[i].magApprox();

            inMags[i] = inMag;
            inFreqs[i] = freq;
            lastAngles[i] = inAngle;
        }
    }
    
    /**
     * Moves the analyzed magnitudes and frequencies into their shifted bins
     * @param ratio pitch shift ratio
     */
    private void pitchShift(double ratio) {
        for (int i = 0; i < outMags.length; i++) {
        	// The outputs are cleared first because several input bins can land on the same target
        	// and are accumulated there.
        	outFreqs[i] = 0;
        	outMags[i] = 0;
        }
        
        // Place all the peaks in their shifted bins
        for (int i = 0; i < inMags.length; i++) {
            // The target bin is rounded to the nearest integer. With ratio 1.5, bin 7 gives
            // int(10.5+0.5), which is 11, and its estimated frequency is scaled by 1.5. Target 0
            // and targets past the end are dropped. When bins collide, their magnitudes add but
            // the last frequency written wins.
            int k = (int)((float)i*ratio + 0.5);
            if (k > 0 && k < outMags.length) {
                outMags[k] += inMags[i];     
                outFreqs[k] = inFreqs[i] * (float)ratio;
            }
        }
    }
    
    /**
     * Builds the output spectrum from the shifted magnitudes and frequencies
     * @param out output channel
     * @param lastAngles phases of the previous frame, updated in place
     * @param overlap overlap factor
     */
    private void synthesize(Cmplx[] out, float[] lastAngles, int overlap) {
        for (int i = 0; i < out.length; i++) {
            float mag = outMags[i];
            float freq = outFreqs[i];

            // This reverses the analysis step: the frequency's offset from bin i becomes extra
            // phase of 2π/overlap per bin of offset. That phase is added to the previous output
            // phase and the expected rotation.
            float outDiff = freq - i;
            outDiff = outDiff * 2 * pi / overlap;

            // Compensate for phase rotation when doing Hann overlapping
            float outExpDiff = (float)FastMath.wrap(i * overlapShiftAngle);
            
            float outAngle = (float)FastMath.wrap(outDiff + lastAngles[i] + outExpDiff);            
            lastAngles[i] = outAngle;

            out[i].set(mag, outAngle);
            out[i].toCartesianApprox();
        }
    }

}
