/*
 * Exposes the chosen preset as separate outputs: the mode itself, and its hop length as a PowerOf2
 * block size for downstream stages.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.OutPowerOf2;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.ValueOutputPort;

public class HqxToParams extends Bouncelet {
    public InputPort<HqxMode> inMode = new InputPort<HqxMode>(HqxMode.class, "mode", "HQX Mode", HqxMode.TRIPLE_HIGH);

    public ValueOutputPort<HqxMode> outMode = new ValueOutputPort<HqxMode>(HqxMode.class, "hqxMode", "HQX Mode");
    public OutPowerOf2              outBlockSize = new OutPowerOf2("blockSize", "Block size");

    public HqxToParams() {
        super("audio.convert.format.asharp.hqx2params", "Hqx2params");
        super.setSkillType(SkillType.EXPERT);
    }

    @Override
    public void cycle() {
        // Outputs are rewritten only on a mode change; otherwise they are explicitly marked
        // unmodified, so they report no change while the mode stays the same.
        if (inMode.isModified()) {
            HqxMode mode = inMode.read();
            SharpInfo info = mode.getInfo();
            outMode.write(mode);
            // fromInt receives the preset's hop length, which is expected to be a power of two.
            outBlockSize.write(PowerOf2.fromInt(info.shiftSize));
        } else {
            outMode.setModified(false);
            outBlockSize.setModified(false);
        }
    }
}
