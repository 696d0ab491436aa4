/*
 * Wraps an engine Port as PortInfo, passing name, description, scale and skill type straight
 * through. It also holds the owning BounceletInfo and the port's index as given by its creator.
 * The bridge DataType is derived from the port's Java class through ClassToDataType on first
 * request and then cached, while getJavaType returns that class unconverted.
 */
package org.welrano.decklight.server;

import org.welrano.decklight.Port;
import org.welrano.decklight.bridge.BounceletInfo;
import org.welrano.decklight.bridge.DataType;
import org.welrano.decklight.bridge.PortInfo;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;

/**
 * Decorator for {@link Port} to implement {@link PortInfo}.
 * 
 */
public class PortImpl implements PortInfo {

    private final BounceletInfo bouncelet;
    private final Port<?> port;
    /**
     * Position in the owner's port list, as set by BounceletImpl when the wrapper is built.
     */
    private final int portNum;
    /**
     * Null until getDataType is first called.
     */
    private DataType dataType;
    
    /**
     * Constructs a decorator for {@link Port}
     * 
     * @param port port to decorate.
     */
    public PortImpl(BounceletInfo bouncelet, Port<?> port, int portNum) {
        this.bouncelet = bouncelet;
        this.port = port;
        this.portNum = portNum;
    }

    @Override
    public BounceletInfo getBouncelet() {
        return bouncelet;
    }
    
    @Override
    public String getName() {
        return port.getName();
    }

    @Override
    public String getDescription() {
        return port.getDescription();
    }
    
    @Override
    public int getPortNum() {
        return portNum;
    }

    @Override
    public DataType getDataType() {
        if (dataType == null) {
            // The conversion may recurse through struct members and array components, so its
            // result is kept and returned on later calls.
            dataType = ClassToDataType.toDataType(port.getDataType());
        }
        return dataType;
    }

    @Override
    public ScaleType getScaleType() {
        return port.getScaleType();
    }

    @Override
    public SkillType getSkillType() {
        return port.getSkillType();
    }

    @Override
    public Class<?> getJavaType() {
        return port.getDataType();
    }
}
