/*
 * Negates every odd-indexed sample and keeps every even-indexed one, which multiplies the wave by
 * the sequence +1, -1, +1, … and so mirrors its spectrum about a quarter of the sample rate.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.bouncelets.audio.base.AudioMonoWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

public class SpectralInvert extends AudioMonoWaveBouncelet {

  /** in channel */
  public InAudio inAudio = new InAudio("in", "Input Channel");

  /** out channel */
  public OutAudio outAudio = new OutAudio("out", "Output Channel");

  public SpectralInvert() {
    super("audio.effect.wave.pitch.spectral-invert", "Invert the spectrum up-side down");
  }

  @Override
  public void process(float[] input, float[] output) {
    // The loop steps two samples at a time, so an odd-length buffer would reach past its end on
    // the last pair; for example [1, 2, 3, 4] becomes [1, -2, 3, -4].
    for (int i = 0; i < input.length; i += 2) {
      output[i] = input[i];
      output[i + 1] = -input[i + 1];
    }
  }
}
