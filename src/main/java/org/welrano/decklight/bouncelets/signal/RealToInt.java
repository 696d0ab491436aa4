/*
 * Bouncelet that rounds its real input to the nearest integer output whenever the input port
 * reports a change.
 */
package org.welrano.decklight.bouncelets.signal;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.OutInt;

/**
 * Convert a floating point value to an integer value.
 */
public class RealToInt extends Bouncelet {

    public InDouble inDouble = new InDouble("in", "Real value");
    public OutInt outInt = new OutInt("out", "Integer value");

    public RealToInt() {
        super("signal.conv.realToInt", "Convert a floating point value to an integer value");
        inDouble.setSkillType(SkillType.SIMPLIFIED);
        outInt.setSkillType(SkillType.SIMPLIFIED);
    }

    @Override
    public void cycle() {
        if (inDouble.isModified()) {
            double value = inDouble.read();
            // Rounds halves away from zero: 2.5 becomes 3.0 and casts to 3, -2.5 becomes -3.0 and
            // casts to -3, and -2.4 becomes -2.9 and truncates to -2. The int cast maps NaN to 0
            // and clamps out-of-range values to the int limits.
            int rounded = (int)(value < 0 ? value - 0.5 : value + 0.5);
            outInt.write(rounded);
        }
    }

}
