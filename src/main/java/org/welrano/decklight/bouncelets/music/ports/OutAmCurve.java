/*
 * Value output port that publishes AmCurve results, marked with the simplified skill type like the
 * other music ports.
 */
package org.welrano.decklight.bouncelets.music.ports;

import org.welrano.decklight.bouncelets.music.AmCurve;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.ValueOutputPort;

public class OutAmCurve extends ValueOutputPort<AmCurve> {

  public OutAmCurve(final String name, final String description) {
    super(AmCurve.class, name, description);
    setSkillType(SkillType.SIMPLIFIED);
  }

}
