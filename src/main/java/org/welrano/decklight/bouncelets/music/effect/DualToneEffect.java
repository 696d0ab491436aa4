/*
 * Base for effects that combine two input tones into one output tone. Each cycle first refreshes
 * subclass parameters when isModified reports a change. It then rebuilds the output through
 * createTranform only when isToneModified is true. Both paths stamp lastChangeTime, which wrappers
 * report through getLastChangeTime.
 */
package org.welrano.decklight.bouncelets.music.effect;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.bouncelets.music.ports.InTone;
import org.welrano.decklight.bouncelets.music.ports.OutTone;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.utils.Log;

public abstract class DualToneEffect extends Bouncelet {

	public InTone inTone1 = new InTone("in1", "First tone");
	public InTone inTone2 = new InTone("in2", "Second tone");
	public OutTone outTone = new OutTone("out", "Output tone");
	private Tone result;
	/**
	 * Time of the latest parameter or input change. DualToneWrapper reads it to report changes
	 * downstream.
	 */
	private double lastChangeTime = 0;

	public DualToneEffect(String name, String description) {
		super(name, description);
		this.inTone1.setSkillType(SkillType.SIMPLIFIED);
		this.inTone2.setSkillType(SkillType.SIMPLIFIED);
		this.outTone.setSkillType(SkillType.SIMPLIFIED);
	}

	protected abstract boolean isModified();

	protected boolean isToneModified() {
		if (inTone1.isModified() || inTone2.isModified()) {
			return true;
		} else {
			return false;
		}
	}

	protected double getLastChangeTime() {
		return lastChangeTime;
	}

	protected abstract void updateParameters();

	protected abstract Tone createTranform(Tone source1, Tone source2);

	@Override
	public void cycle() {
		if (isModified()) {
			updateParameters();
			lastChangeTime = super.getTime();
			Log.debug("Parameters modified in {0}", this);
		}
		// Subclasses can override this check to add their own ports, as FrequencyModulation does.
		// Those ports then rebuild the whole transform.
		if (isToneModified()) {
			Tone source1 = inTone1.read();
			Tone source2 = inTone2.read();
			result = createTranform(source1, source2);
			outTone.write(result);
			lastChangeTime = super.getTime();
			Log.debug("Source tone modified in {0}", this);
		} else {
			// With no new tone the output is marked unchanged. A parameter-only update then shows
			// only through the wrapper's getLastChangeTime, not through a new write.
			outTone.setModified(false);
		}
	}

}
