/*
 * Input port for Tone values at the simplified skill level. Unlike the curve input ports, it
 * passes no default value to its superclass.
 */
package org.welrano.decklight.bouncelets.music.ports;

import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InputPort;

public class InTone extends InputPort<Tone> {

  public InTone(final String name, final String description) {
    super(Tone.class, name, description);
    setSkillType(SkillType.SIMPLIFIED);
  }
}
