package org.welrano.decklight.bridge;

/**
 * Description of a bouncelet port for the client.
 */
public interface PortInfo {

	BounceletInfo getBouncelet();

	String getName();

	/** May be null. */
	String getDescription();

	/** Position in the owning bouncelet's input or output list, starting at 0. */
	int getPortNum();

	DataType getDataType();

	ScaleType getScaleType();

	SkillType getSkillType();

	/** The raw Java class of the port's values. */
	Class<?> getJavaType();
}
