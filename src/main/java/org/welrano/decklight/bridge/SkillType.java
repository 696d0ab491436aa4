package org.welrano.decklight.bridge;

/**
 * Minimum user expertise at which a bouncelet or port is shown, in ascending order. The ordinal goes
 * over OSC.
 */
public enum SkillType {
	SIMPLIFIED, NORMAL, ADVANCED, EXPERT
}
