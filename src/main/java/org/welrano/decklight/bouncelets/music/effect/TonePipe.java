/*
 * Passes a tone through unchanged and clears the output's modified flag in any cycle where the
 * input did not change, so nodes downstream see a change only when one arrives. A null tone is
 * forwarded as it is.
 */
package org.welrano.decklight.bouncelets.music.effect;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.bouncelets.music.ports.InTone;
import org.welrano.decklight.bouncelets.music.ports.OutTone;
import org.welrano.decklight.bridge.SkillType;

public class TonePipe extends Bouncelet {

	public InTone inTone = new InTone("in", "Input tone");
	public OutTone outTone = new OutTone("out", "Output tone");

	public TonePipe() {
		super("music.flow.tone-pipe", "Tone passthrough");
		super.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public void cycle() {
		if (inTone.isModified()) {
			Tone tone = inTone.read();
			outTone.write(tone);
		} else {
			outTone.setModified(false);
		}
	}
}
