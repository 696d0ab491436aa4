/*
 * Constant bouncelet that copies a boolean from its input port to its output through transfer on
 * each cycle.
 */
package org.welrano.decklight.bouncelets.signal.values;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.OutBoolean;

public class Boolean extends Bouncelet {
	public InBoolean inBoolean = new InBoolean("in", "Boolean value", false);
	public OutBoolean outBoolean = new OutBoolean("out", "Boolean value");

	public Boolean() {
		super("signal.const.boolean", "Return a boolean value");
		inBoolean.setSkillType(SkillType.SIMPLIFIED);
		outBoolean.setSkillType(SkillType.SIMPLIFIED);
	}

	/**
	 * Replaces the field-initialized input with one using the given name, description and default.
	 * It keeps the same identifier and description passed to super and the same output port.
	 */
	public Boolean(String name, String description, boolean value) {
		super("signal.const.boolean", "Return a boolean value");
		this.inBoolean = new InBoolean(name, description, value);
		this.inBoolean.setSkillType(SkillType.SIMPLIFIED);
		this.outBoolean.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	public void cycle() {
		super.transfer(this.inBoolean, this.outBoolean);
	}
}
