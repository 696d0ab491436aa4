/*
 * Remaps spectral components against a comb of points spaced inStep Hz apart and offset by inShift
 * times the step. Each component's distance from its nearest comb point is scaled by inRatio,
 * either as a plain bin difference or as a frequency ratio. Each bin yields two results: result 0
 * passes the bin through unchanged at the dry level, and result 1 carries the remapped bin at the
 * wet level. setup copies only the ports reported as modified into the cached fields before
 * calling the base setup.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;
import org.welrano.math.FastMath;

/**
 * Mirror columns in bin space
 */
public class PitchScrew extends PhaseLockedVocoder {

    public InDouble inStep = new InDouble("step", "Quantization step [Hz]", 440.0, 20.0, 1000.0); 
	public InDouble inRatio = new InDouble("ratio", "Mirroring ratio", -1.0, -2.0, 2.0); 
	public InDouble inShift = new InDouble("shift", "Center shift [Hz]", 0.0, -1.0, 1.0); 

    public InBoolean inLogarithmic = new InBoolean("log", "Mirror using logarithmic scale", true);

    public InDouble inDryLevel = new InDouble("level.dry", "Dry (input audio) Level", 0.0, 0.0, 1.0);
	public InDouble inWetLevel = new InDouble("level.wet", "Wet (transformed audio) Level", 1.0, 0.0, 1.0);

	private double range;
	private double ratio;
	private double shift;
	private boolean log;
	
    private float dryLevel;
    private float wetLevel;	

	public PitchScrew() {
		super("audio.effect.spectrum.pitch.pitch-screw", "Mirror frequencies around a comb");
		inStep.setSkillType(SkillType.SIMPLIFIED);
		inStep.setScaleType(ScaleType.LOG2);
		inRatio.setSkillType(SkillType.SIMPLIFIED);
		inLogarithmic.setSkillType(SkillType.ADVANCED);
	}
	
	@Override
	protected void setup() {
		if (inStep.isModified()) {
			range = inStep.read();
		}
		if (inShift.isModified()) {
			shift = inShift.read();
		}
		if (inRatio.isModified()) {
			ratio = inRatio.read();
		}
		if (inLogarithmic.isModified()) {
			log = inLogarithmic.read();
		}
		if (inDryLevel.isModified()) {
            dryLevel = (float)inDryLevel.read().doubleValue();
        }
        if (inWetLevel.isModified()) {
            wetLevel = (float)inWetLevel.read().doubleValue();
        }
        super.setup();
	}
    
    @Override
    protected int getNumberOfResults() {
        // There are two outputs per bin, index 0 dry and index 1 wet, and both getModifiedLevel
        // and getModifiedFreq switch on this index.
        return 2;
    }
	
    @Override
    protected float getModifiedLevel(int resultNum, double freq) {
        if (resultNum == 0) {
            return dryLevel;
        } else {
            return wetLevel;
        }
    }
    
    @Override
    protected double getModifiedFreq(int resultNum, double bin) {
        if (resultNum == 0) {
            return bin;
        } else if (log) {
            // In logarithmic mode, distance is measured as a frequency ratio and the result is
            // center times (bin/center) raised to ratio. With ratio -1, a bin at 1.1 times the
            // center moves to the center divided by 1.1.
            double freq = binToHz(bin);

            // Avoid mud at lowest frequencies
            if (freq < range/2) return 0; 
            
            // Mirror around closest "center", which may not be an integer multiple
            double floor = FastMath.floor((freq - shift*range) / range) * range + shift*range;
            double ceil = Math.ceil((freq - shift*range) / range) * range + shift*range;
            // The two neighbouring comb points are compared by ratio, not by difference. For 600
            // Hz with step 440, 600/440 is about 1.36 and 880/600 is about 1.47, so the lower
            // point, 440, is chosen.
            if (freq / floor > ceil / freq) {
                freq = ceil;
            } else {
                freq = floor;
            }
            freq = hzToBin(freq);
            // A comb point at or near bin 0, which a negative shift can produce, would make
            // bin/freq blow up, so such components are sent to 0 instead.
            if (freq <= 0.01) return 0;

            double logDiff = Math.log(bin/freq);
            return freq * Math.exp(logDiff*ratio);
        } else {
            double freq = binToHz(bin);
            
            // Mirror around closest "center", which may not be an integer multiple
            freq = FastMath.floor((freq + range*0.5 - shift*range) / range) * range + shift*range;
            freq = hzToBin(freq);

            double diff = bin-freq;
            // With ratio -1 the bin is reflected about the comb point, 0 collapses it onto the
            // point, and 1 leaves it unchanged.
            return freq + diff*ratio;
        }
    }

	
}
