/*
 * Constant bouncelet that copies a window-type value from its input port to its output through
 * transfer on each cycle. The default input holds Rectangular.
 */
package org.welrano.decklight.bouncelets.signal.values;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InWindowType;
import org.welrano.decklight.bouncelets.audio.ports.OutWindowType;
import org.welrano.decklight.bridge.SkillType;

public class WindowType extends Bouncelet {
	/**
	 * The audio type is written fully qualified because this class's own name, WindowType, shadows
	 * it.
	 */
	public InWindowType inData = new InWindowType("in", "The window type", org.welrano.decklight.bouncelets.audio.base.WindowType.Rectangular);
	public OutWindowType outData = new OutWindowType("out", "The window type");

	public WindowType() {
		super("signal.const.windowtype", "");
		this.inData.setSkillType(SkillType.SIMPLIFIED);
		this.outData.setSkillType(SkillType.SIMPLIFIED);
	}
	
	public WindowType(String portName, String portDescr, org.welrano.decklight.bouncelets.audio.base.WindowType defaultValue) {
		super("signal.const.windowtype", "");
		// Replaces both field-initialized ports. Skill type is not set on the new ports.
		this.inData = new InWindowType(portName, portDescr, defaultValue);
		this.outData = new OutWindowType("out", portDescr);
	}
	
	@Override
	public void cycle() {
		super.transfer(this.inData, this.outData);
	}

}
