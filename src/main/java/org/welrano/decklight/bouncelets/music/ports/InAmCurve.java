/*
 * Input port for AmCurve values, built with AmCurve.getDefaultCurve() as its default and marked
 * with the simplified skill type.
 */
package org.welrano.decklight.bouncelets.music.ports;

import org.welrano.decklight.bouncelets.music.AmCurve;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InputPort;

public class InAmCurve extends InputPort<AmCurve> {

  public InAmCurve(final String name, final String description) {
    super(AmCurve.class, name, description, AmCurve.getDefaultCurve());
    setSkillType(SkillType.SIMPLIFIED);
  }

}
