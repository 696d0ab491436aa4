/*
 * Scales a tone's samples by a gain and adds a constant offset. Both values are read from ports
 * only when either port changes, and every sample the wrapper produces then uses them.
 */
package org.welrano.decklight.bouncelets.music.effect;

import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class Amplify extends ToneEffect {

	public InDouble inLevel = new InDouble("level", "Amplitude", 1, -3,3);
	public InDouble inOffset = new InDouble("offset", "DC offset", 0, -1,1);
	
	private double level;
	private double offset;

	public Amplify() {
		super("music.effect.amplify",
				"Modify amplitude and DC");
		inLevel.setSkillType(SkillType.SIMPLIFIED);
		inOffset.setSkillType(SkillType.ADVANCED);
	}

	@Override
	protected boolean isModified() {
		if (inLevel.isModified() || inOffset.isModified()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void updateParameters() {
		// The fields are updated in place, so wrappers already handed out use the new level and
		// offset without being rebuilt.
		level = inLevel.read();
		offset = inOffset.read();
	}

	@Override
	protected Tone createTranform(Tone source) {
		return new ToneWrapper(this, source) {
			
			@Override
			public double getSample(double offTime, double begTime,
					double endTime) {
				// For example, a sample of 0.5 with level 2 and offset 0.1 gives 1.1, and a
				// negative level inverts the waveform.
				return source.getSample(offTime, begTime, endTime) * level + offset; 
			}
		};
	}

}
