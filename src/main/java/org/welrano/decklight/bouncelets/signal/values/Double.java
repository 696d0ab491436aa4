/*
 * Constant bouncelet that carries a real value from input to output through transfer on each
 * cycle. The constructors chain down to the seven-argument form, which fills in LINEAR scale and
 * SIMPLIFIED skill when these are omitted.
 */
package org.welrano.decklight.bouncelets.signal.values;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.OutDouble;

public class Double extends Bouncelet {

	/**
	 * Both ports are created only in the full constructor, so every other constructor must reach
	 * it through this(...).
	 */
	public InDouble inDouble;
	public OutDouble outDouble;

	/**
	 * By default the input is named in, holds 0, and is unbounded in both directions.
	 */
	public Double() {
		this("in", "Real value", 0, 
				java.lang.Double.NEGATIVE_INFINITY, 
				java.lang.Double.POSITIVE_INFINITY);
	}
	
	public Double(String inName, String inDescription, double value, double min, double max) {
		this(inName, inDescription, value, min, max, ScaleType.LINEAR, SkillType.SIMPLIFIED);
	}
	
	public Double(String inName, String inDescription, double value, double min, double max, ScaleType scaleType) {
		this(inName, inDescription, value, min, max, scaleType, SkillType.SIMPLIFIED);
	}
	
	public Double(String inName, String inDescription, double value, double min, double max, ScaleType scaleType, SkillType skillType)
	{
		super("signal.const.real", "Return a floating-point value");
		this.inDouble = new InDouble(inName, inDescription, value, min, max);
		this.outDouble = new OutDouble("out", "Float value");
		// Scale and skill types are applied to both ports, so input and output are presented
		// alike.
		this.inDouble.setScaleType(scaleType);
		this.outDouble.setScaleType(scaleType);
		this.inDouble.setSkillType(skillType);
		this.outDouble.setSkillType(skillType);
	}
	
	@Override
	public void cycle() {
		super.transfer(this.inDouble, this.outDouble);
	}

}
