/*
 * Splits a stereo spectrum into left, right, center and, when surround is on, rear channels for
 * each input layer. The sums in source only serve as the reference that decides, bin by bin, how
 * much common or opposite signal to pull out. The same scaling is then applied to the per-layer
 * bins that are written to the output. Extraction runs strength times per bin, and each pass works
 * on what the previous one left in the sides.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.channels;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InInt;

public class StereoToQuad extends Bouncelet {

	/** Input audio spectrum */
	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");

    /** Enable surround (rear) channel */
    public InBoolean inSurround = new InBoolean(true, "surround", "Enable surround (rear) channel", true);

    /** Center channel strength */
    public InInt inStrength = new InInt("strength", "Center channel strength", 1, 1, 8);

    /** Output audio spectrum */
    public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");

    /**
     * Takes the rear writes when surround is off, so quadize runs unchanged without a rear output
     * channel.
     */
    private Cmplx dummy = Cmplx.newCmplx();
    /**
     * Kept across cycles and rebuilt only when the channel count or bin count changes.
     */
    private Cmplx[][] source;

    public StereoToQuad() {
        super("audio.effect.spectrum.channels.stereo2quad", "Decompose stereo sound into 4 channels (left, center, right, rear)");
        super.setSkillType(SkillType.ADVANCED);
        inSurround.setSkillType(SkillType.ADVANCED);
    }

    private Cmplx srcWest = Cmplx.newCmplx();
    private Cmplx srcEast = Cmplx.newCmplx();
    private Cmplx srcNorth = Cmplx.newCmplx();
    private Cmplx srcSouth = Cmplx.newCmplx();

    @Override
    public void cycle() {
        boolean surround = inSurround.read();
        int nbChannels = surround ? 4 : 3;
        SpectrumData inSpec = inAudio.read();
        int strength = inStrength.read();
        // Output channels are grouped by role, then by layer: the index is nbLayers * k + layer,
        // where k is 0 for left, 1 for right, 2 for center and 3 for rear.
        outAudio.prepare(nbChannels * inSpec.nbLayers, inSpec.nbBins, inSpec.nbLayers, inSpec.hqxMode,
            inSpec.windowing);

        if (source == null || source.length != inSpec.audioChannels()
                || source[0].length != inSpec.nbBins) {
            source = Cmplx.newArray(inSpec.audioChannels(), inSpec.nbBins);
        }
        inSpec.fillSumByLayer(source);

        SpectrumData outSpec = outAudio.get();

        int nbLayers = inSpec.nbLayers;
        for (int layer = 0; layer < inSpec.nbLayers; layer++) {
            int src0 = nbLayers * 0 + layer;
            // With one layer and one channel, src1 is 1 % 1 = 0, so a mono input feeds both sides.
            int src1 = (nbLayers * 1 + layer) % inSpec.nbChannels;
            int dst0 = nbLayers * 0 + layer;
            int dst1 = nbLayers * 1 + layer;
            int dst2 = nbLayers * 2 + layer;
            int dst3 = nbLayers * 3 + layer;
            for (int i = 0; i < inSpec.nbBins; i++) {
                Cmplx dstWest = outSpec.data[dst0][i];
                Cmplx dstEast = outSpec.data[dst1][i];
                Cmplx dstNorth = outSpec.data[dst2][i];
                Cmplx dstSouth = surround ? outSpec.data[dst3][i] : dummy;
                srcWest.set(source[0][i]);
                srcEast.set(source[1][i]);
                srcNorth.clear();
                srcSouth.clear();
                dstWest.set(inSpec.data[src0][i]);
                dstEast.set(inSpec.data[src1][i]);
                dstNorth.clear();
                dstSouth.clear();
                for (int k = 0; k < strength; k++) {
                    quadize(dstWest, dstEast, dstNorth, dstSouth, srcWest, srcEast, srcNorth, srcSouth, surround);
                }
            }
        }
    }

    private Cmplx srcFront = Cmplx.newCmplx();
    private Cmplx srcRear = Cmplx.newCmplx();
    private Cmplx dstFront = Cmplx.newCmplx();
    private Cmplx dstRear = Cmplx.newCmplx();

    /**
     * Handles one bin: front is left plus right and rear is left minus right. Whichever has more
     * power is kept and the other is cleared. The kept part is scaled so its power does not exceed
     * that of the weaker side, then moved to center (subtracted from both sides) or to rear
     * (subtracted from left, added to right). Example: left and right both (1, 0) give front (2,
     * 0) with power 4 against a common power of 1. It is scaled by sqrt(1/4) = 0.5, so center gets
     * (1, 0) and both sides drop to zero.
     */
    private void quadize(Cmplx dstWest, Cmplx dstEast, Cmplx dstNorth, Cmplx dstSouth, Cmplx srcWest, Cmplx srcEast,
        Cmplx srcNorth, Cmplx srcSouth, boolean surround) {
        srcFront.sum(srcWest, srcEast);
        srcRear.dif(srcWest, srcEast);
        dstFront.sum(dstWest, dstEast);
        dstRear.dif(dstWest, dstEast);

        float pmLeft = srcWest.powerMag();
        float pmRight = srcEast.powerMag();
        float pmFront = srcFront.powerMag();
        float pmRear = srcRear.powerMag();
        float pmCommon = pmLeft < pmRight ? pmLeft : pmRight;

        boolean isRear = pmRear > pmFront;
        if (isRear) {
            if (surround) {
                // pmRear is above pmCommon, which is at least zero, so the division never has a
                // zero denominator; a silent side makes pmCommon 0 and the correction 0, so
                // nothing is extracted.
                if (pmRear > pmCommon) {
                    float correction = (float) Math.sqrt(pmCommon / pmRear);
                    srcRear.mul(correction);
                    dstRear.mul(correction);
                }
            } else {
                srcRear.clear();
                dstRear.clear();
            }
            srcFront.clear();
            dstFront.clear();
        } else {
            if (pmFront > pmCommon) {
                float correction = (float) Math.sqrt(pmCommon / pmFront);
                srcFront.mul(correction);
                dstFront.mul(correction);
            }
            srcRear.clear();
            dstRear.clear();
        }

        srcNorth.add(srcFront);
        srcWest.sub(srcFront);
        srcEast.sub(srcFront);
        dstNorth.add(dstFront);
        dstWest.sub(dstFront);
        dstEast.sub(dstFront);

        if (surround) {
            srcSouth.add(srcRear);
            srcWest.sub(srcRear);
            srcEast.add(srcRear);
            dstSouth.add(dstRear);
            dstWest.sub(dstRear);
            dstEast.add(dstRear);
        }
    }

}
