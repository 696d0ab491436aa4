/*
 * Constant bouncelet that copies a power-of-two value from its input port to its output through
 * transfer on each cycle. The no-argument constructor defaults to PowerOf2.p1, and the others take
 * a caller-chosen default and optionally min and max bounds.
 */
package org.welrano.decklight.bouncelets.signal.values;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.OutPowerOf2;
import org.welrano.decklight.bridge.SkillType;

public class PowerOfTwo extends Bouncelet {
	public InPowerOf2 inData;
	public OutPowerOf2 outData;

	public PowerOfTwo() {
		super("signal.const.powerof2", "Return a power of 2");
		this.inData = new InPowerOf2(false, "in", "Power of 2", PowerOf2.p1);
		this.outData = new OutPowerOf2("out", "Power of 2");
		this.inData.setSkillType(SkillType.SIMPLIFIED);
		this.outData.setSkillType(SkillType.SIMPLIFIED);
	}
	
	public PowerOfTwo(String portName, String portDescr, PowerOf2 defaultValue) {
		// Unlike the no-argument constructor, this one and the next pass an empty description to
		// super and leave the skill type of both ports unset. The output port reuses the input's
		// description.
		super("signal.const.powerof2", "");
		this.inData = new InPowerOf2(false, portName, portDescr, defaultValue);
		this.outData = new OutPowerOf2("out", portDescr);
	}
	
	public PowerOfTwo(String portName, String portDescr, PowerOf2 defaultValue, PowerOf2 minValue, PowerOf2 maxValue) {
		super("signal.const.powerof2", "");
		this.inData = new InPowerOf2(false, portName, portDescr, defaultValue, minValue, maxValue);
		this.outData = new OutPowerOf2("out", portDescr);
	}

	@Override
	public void cycle() {
		super.transfer(this.inData, this.outData);
	}

}
