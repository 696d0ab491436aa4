/*
 * Constant bouncelet that copies an integer from its input port to its output through transfer on
 * each cycle.
 */
package org.welrano.decklight.bouncelets.signal.values;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InInt;
import org.welrano.decklight.ports.OutInt;

public class Integer extends Bouncelet {
	public InInt inInt = new InInt("in", "Integer value");
	public OutInt outInt = new OutInt("out", "Integer value");

	public Integer() {
		super("signal.const.integer", "Return an integer value");
		this.inInt.setSkillType(SkillType.SIMPLIFIED);
		this.outInt.setSkillType(SkillType.SIMPLIFIED);
	}
	
	public Integer(String name, String description, int value, int min, int max) {
		// Runs the default constructor first, then replaces its input with a port carrying the
		// given name, description, default and bounds. The output port from the default
		// constructor is kept.
		this();
		this.inInt = new InInt(name, description, value, min, max);
		this.inInt.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	public void cycle() {
		super.transfer(this.inInt, this.outInt);
	}
}
