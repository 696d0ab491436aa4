package org.welrano.decklight.bridge;

import java.util.List;

/**
 * Description of a bouncelet type for the client.
 */
public interface BounceletInfo {

	String getName();

	String getDescription();

	/** May be null. */
	String getDocumentation();

	SkillType getSkillType();

	List<InputPortInfo> getInputPorts();

	List<OutputPortInfo> getOutputPorts();
}
