/*
 * Bouncelet that picks one of two real inputs by the sign of a third and pulls only the input it
 * needs. fullCycle asks the engine for arg first, then requests data for just the then or the else
 * port, so the unselected branch is never requested. cycle is left empty because all the work
 * happens in fullCycle.
 */
package org.welrano.decklight.bouncelets.signal;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.FlowEngine;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.OutDouble;

public class IfNegative extends Bouncelet {

	public InDouble inValue = new InDouble("arg", "Value to test");
	public InDouble inThen = new InDouble("then", "Value to return if 'in' < 0");
	public InDouble inElse = new InDouble("else", "Value to return if 'in' >= 0");
	public OutDouble outResult = new OutDouble("result", "arg < 0 ? then : else");
	
	/**
	 * Holds the last arg read. It starts at 0, so the else branch is taken until arg is first
	 * modified.
	 */
	private double value = 0;
	
	public IfNegative() {
		super("signal.test.ifneg", "Return second value if first is negative, and third else. Uses lazy evaluation.");
		this.inValue.setSkillType(SkillType.SIMPLIFIED);
		this.inThen.setSkillType(SkillType.SIMPLIFIED);
		this.inElse.setSkillType(SkillType.SIMPLIFIED);
		this.outResult.setSkillType(SkillType.SIMPLIFIED);
	}
	
	@Override
	public void fullCycle(FlowEngine engine) {
		engine.requestData(inValue);
		boolean argModified = inValue.isModified();
		if (argModified) {
			value = inValue.read();
		}
		// Zero counts as non-negative and selects else.
		if (value < 0) {
			engine.requestData(inThen);
			// Writes when arg changed or the chosen input changed. For example, arg going from 2
			// to -1 writes then even if then itself is unchanged.
			if (argModified || inThen.isModified())
				this.outResult.write(inThen.read());
		} else {
			engine.requestData(inElse);
			if (argModified || inElse.isModified())
				this.outResult.write(inElse.read());
		}
	}
	
	@Override
	public void cycle() {
		// nothing to do
	}

}
