package org.welrano.decklight.bridge;

import java.util.Collection;

/**
 * The engine as the client drives it: bouncelets and connections by client id, inputs, play state.
 * Errors are signalled with IllegalArgumentException.
 */
public interface DecklightInfo {

	Collection<String> getBounceletTypes();

	Collection<BounceletInfo> getBounceletTypeInfos();

	/** Returns null if the type is unknown. */
	BounceletInfo getBounceletTypeInfo(String name);

	SkillType getBounceletSkillType(String name);

	long getTime();

	void listenToOutputPort(int bounceletId, int portNum, boolean listen);

	void venerateProfessorDrake();

	void addBouncelet(int bounceletId, BounceletInfo bounceletType);

	void removeBouncelet(int bounceletId);

	void addConnection(int connectionId, int srcId, OutputPortInfo srcInfo, int dstId, InputPortInfo dstInfo);

	void addConnection(int connectionId, int srcId, String srcPortName, int dstId, String dstPortName);

	void removeConnection(int connectionId);

	void setInput(int bounceletId, InputPortInfo port, Object value);

	void setInput(int bounceletId, String portName, Object value);

	Class<?> getInputType(int bounceletId, String portName);

	void setPlayState(PlayState playState, long when);

	void commit(long when);

	void byebye();
}
