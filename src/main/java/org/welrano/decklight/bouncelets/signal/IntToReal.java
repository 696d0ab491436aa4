/*
 * Bouncelet that widens its integer input to a real output whenever the input port reports a
 * change. Unchanged input leaves the output as it was.
 */
package org.welrano.decklight.bouncelets.signal;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InInt;
import org.welrano.decklight.ports.OutDouble;

/**
 * Convert an integer value to a floating point value.
 */
public class IntToReal extends Bouncelet {

    public InInt inInt = new InInt("in", "Integer value");
    public OutDouble outDouble = new OutDouble("out", "Real value");

    public IntToReal() {
        super("signal.conv.intToReal", "Convert an integer value to a floating point value");
        inInt.setSkillType(SkillType.SIMPLIFIED);
        outDouble.setSkillType(SkillType.SIMPLIFIED);
    }

    @Override
    public void cycle() {
        if (inInt.isModified()) {
            // The port value is unboxed with intValue. Every int converts exactly to double, so 7
            // becomes 7.0.
            int value = inInt.read().intValue();
            outDouble.write((double)value);
        }
    }
}
