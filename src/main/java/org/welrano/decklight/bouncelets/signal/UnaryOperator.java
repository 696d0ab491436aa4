/*
 * Base for bouncelets that map one real input to one real output. Subclasses supply compute, and
 * cycle applies it only when the input port reports a change. Unlike BinaryOperator, it writes
 * every computed result, even one equal to the previous output.
 */
package org.welrano.decklight.bouncelets.signal;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.OutDouble;

public abstract class UnaryOperator extends Bouncelet {

	public InDouble inValue = new InDouble("arg", "Argument (x)");
	public OutDouble outResult;
	
	public UnaryOperator(String name, String description, String result) {
		super(name, description);
		this.outResult = new OutDouble("result", result);
		this.inValue.setSkillType(SkillType.SIMPLIFIED);
		this.outResult.setSkillType(SkillType.SIMPLIFIED);
	}
	
	@Override
	public void cycle() {
		if (inValue.isModified()) {
			double x = inValue.read();
			double result = compute(x);
			this.outResult.write(result);
		}
	}
	
	protected abstract double compute(double x);
}
