/*
 * Value output port that publishes FmCurve results, marked with the simplified skill type like the
 * other music ports.
 */
package org.welrano.decklight.bouncelets.music.ports;

import org.welrano.decklight.bouncelets.music.FmCurve;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.ValueOutputPort;

public class OutFmCurve extends ValueOutputPort<FmCurve> {

  public OutFmCurve(final String name, final String description) {
    super(FmCurve.class, name, description);
    setSkillType(SkillType.SIMPLIFIED);
  }

}
