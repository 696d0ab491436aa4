package org.welrano.decklight.server;

import org.welrano.decklight.bridge.BounceletInfo;
import org.welrano.decklight.bridge.InputPortInfo;
import org.welrano.decklight.ports.InputPort;

/**
 * Decorator for {@link InputPort} to implement {@link InputPortInfo}.
 * 
 */
public class InputPortImpl extends PortImpl implements InputPortInfo {

    /**
     * The same object that PortImpl wraps, kept with its input type for the default, min and max
     * accessors.
     */
    private final InputPort<?> inputPort;

    /**
     * Constructs a decorator for the specified {@link InputPort}.
     * 
     * @param inputPort the input port
     */
    public InputPortImpl(BounceletInfo bouncelet, InputPort<?> inputPort, int portNum) {
        super(bouncelet, inputPort, portNum);
        this.inputPort = inputPort;
    }

    /**
     * Package access only; exposes the wrapped engine port to classes in this package.
     */
    InputPort<?> getTarget() {
        return inputPort;
    }

    @Override
    public Object getDefaultValue() {
        return inputPort.getDefaultValue();
    }

    @Override
    public Object getMinValue() {
        return inputPort.getMinValue();
    }

    @Override
    public Object getMaxValue() {
        return inputPort.getMaxValue();
    }
}
