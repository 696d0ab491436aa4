/*
 * Value output port that publishes Tone instances, marked with the simplified skill type like the
 * other music ports.
 */
package org.welrano.decklight.bouncelets.music.ports;

import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.ValueOutputPort;

public class OutTone extends ValueOutputPort<Tone> {

  public OutTone(final String name, final String description) {
    super(Tone.class, name, description);
    setSkillType(SkillType.SIMPLIFIED);
  }
}
