/*
 * Base for bouncelets that combine two real inputs into one real output. Subclasses supply only
 * compute. cycle runs it when either input changed, and writes the result only if it differs from
 * what the output port already holds.
 */
package org.welrano.decklight.bouncelets.signal;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.OutDouble;

public abstract class BinaryOperator extends Bouncelet {

	/**
	 * Defaults are x = 0.0 and y = 1.0, so an unconnected pair is computed as compute(0.0, 1.0).
	 */
	public InDouble inValue1 = new InDouble("v1", "First value (x)", 0.0);
	public InDouble inValue2 = new InDouble("v2", "Second value (y)", 1.0);
	public OutDouble outResult;
	
	public BinaryOperator(String name, String description, String result) {
		super(name, description);
		this.outResult = new OutDouble("result", result);
		this.inValue1.setSkillType(SkillType.SIMPLIFIED);
		this.inValue2.setSkillType(SkillType.SIMPLIFIED);
		this.outResult.setSkillType(SkillType.SIMPLIFIED);
	}
	
	@Override
	public void cycle() {
		if (inValue1.isModified() || inValue2.isModified()) {
			// Both inputs are read even if only one changed, because compute always needs the
			// pair.
			double v1 = inValue1.read();
			double v2 = inValue2.read();
			double result = compute(v1, v2);
			Double previous = outResult.get();
			// A null previous value means nothing has been written yet. An equal result is not
			// rewritten, so downstream ports see no change.
			if (previous == null || result != previous)
				outResult.write(result);
		}
	}
	
	protected abstract double compute(double v1, double v2);
}
