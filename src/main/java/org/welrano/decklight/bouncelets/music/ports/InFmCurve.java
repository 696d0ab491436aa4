/*
 * Input port for FmCurve values, built with FmCurve.getDefaultCurve() as its default and marked
 * with the simplified skill type.
 */
package org.welrano.decklight.bouncelets.music.ports;

import org.welrano.decklight.bouncelets.music.FmCurve;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InputPort;

public class InFmCurve extends InputPort<FmCurve> {

  public InFmCurve(final String name, final String description) {
    super(FmCurve.class, name, description, FmCurve.getDefaultCurve());
    setSkillType(SkillType.SIMPLIFIED);
  }

}
