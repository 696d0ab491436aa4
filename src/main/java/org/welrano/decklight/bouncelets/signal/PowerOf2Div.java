/*
 * Bouncelet that divides one power-of-two input by another and emits the quotient as a
 * power-of-two value. It recomputes whenever either input changes, using integer division on the
 * ports' int values, then converts back with PowerOf2.fromInt.
 */
package org.welrano.decklight.bouncelets.signal;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.OutPowerOf2;
import org.welrano.decklight.bridge.SkillType;

/**
 * Division of two powers of 2 gives a power of 2 number
 */
public class PowerOf2Div extends Bouncelet {

    public InPowerOf2 inValue1 = new InPowerOf2(false, "v1", "First value (x)", PowerOf2.p2048);

    public InPowerOf2 inValue2 = new InPowerOf2(false, "v2", "Second value (y)", PowerOf2.p512);

    public OutPowerOf2 outResult = new OutPowerOf2("result", "v1 / v2");

    public PowerOf2Div() {
        super("signal.powerof2.div", "Divide two powers of 2");
        inValue1.setSkillType(SkillType.SIMPLIFIED);
        inValue2.setSkillType(SkillType.SIMPLIFIED);
        outResult.setSkillType(SkillType.SIMPLIFIED);
    }

    @Override
    public void cycle() {
        if (inValue1.isModified() || inValue2.isModified()) {
            // With int values 2048 and 512 the result is 4.
            int result = inValue1.read().intValue() / inValue2.read().intValue();
            // Integer division truncates when v2 exceeds v1, so 512 / 2048 gives 0. The result is
            // raised to 1 so it stays a positive power of two.
            if (result < 1) {
                result = 1;
            }
            outResult.write(PowerOf2.fromInt(result));
        }
    }
}
