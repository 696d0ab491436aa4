/*
 * Queue input port for MidiEvent values at the simplified skill level. It overrides sourceChanged
 * with an empty body, so a change of source does nothing extra here.
 */
package org.welrano.decklight.bouncelets.music.ports;

import org.welrano.decklight.bouncelets.music.MidiEvent;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.QueueInputPort;

public class InMidi extends QueueInputPort<MidiEvent> {

  public InMidi(final String name, final String description) {
    super(MidiEvent.class, name, description);
    setSkillType(SkillType.SIMPLIFIED);
  }

  @Override
  public void sourceChanged() {}

}
