/*
 * Additive synthesis source that keeps one SynthTone and pushes changed sampling size, harmonic
 * order and centroid inputs into it. It replaces the base cycle. The tone is written once on the
 * first cycle. After that, the output's modified flag follows the tone's dirty flag, which the
 * setters raise and synthesis clears.
 */
package org.welrano.decklight.bouncelets.music.tone;

import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;

public class Synth extends ToneSource {

  public InInt inSamplingSize = new InInt("sampling", "Sampling size", 512, 32, 32768);

  public InInt inMultiplier = new InInt("multiplier", "Main harmonic order", 1, 1, 5);

  public InDouble inCentroid = new InDouble("centroid", "Centroid", 0.5, 0.0, 1.0);

  private SynthTone tone;

  public Synth() {
    super("music.tone.synth", "Synth tone", "Additive synthesis tone");
  }

  @Override
  public void cycle() {
    if (tone == null) {
      tone = new SynthTone();
      outTone.write(tone);
    }
    if (tone != null) {
      if (inSamplingSize.isModified()) {
        tone.setSamplingSize(inSamplingSize.read());
      }
      if (inMultiplier.isModified()) {
        tone.setMultiplier(inMultiplier.read());
      }
      if (inCentroid.isModified()) {
        tone.setCentroid(inCentroid.read());
      }
    }
    outTone.setModified(tone.isDirty());
  }

  @Override
  protected Tone createTone() {
    return tone;
  }

}
