/*
 * Queue output port that emits MidiEvent values, marked with the simplified skill type like the
 * other music ports.
 */
package org.welrano.decklight.bouncelets.music.ports;

import org.welrano.decklight.bouncelets.music.MidiEvent;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.QueueOutputPort;

public class OutMidi extends QueueOutputPort<MidiEvent> {

  public OutMidi(final String name, final String description) {
    super(MidiEvent.class, name, description);
    setSkillType(SkillType.SIMPLIFIED);
  }

}
