package org.welrano.decklight.server;

import org.welrano.decklight.bridge.BounceletInfo;
import org.welrano.decklight.bridge.OutputPortInfo;
import org.welrano.decklight.ports.OutputPort;

/**
 * Decorator for {@link OutputPort} to implement {@link OutputPortInfo}.
 * 
 */
public class OutputPortImpl extends PortImpl implements OutputPortInfo {

    /**
     * The same object that PortImpl wraps, kept with its output type.
     */
    private final OutputPort<?> outputPort;

    /**
     * Constructs a decorator for the specified {@link OutputPort}.
     * 
     * @param outputPort the output port
     */
    public OutputPortImpl(BounceletInfo bouncelet, OutputPort<?> outputPort, int portNum) {
        super(bouncelet, outputPort, portNum);
        this.outputPort = outputPort;
    }

    /**
     * Package access only; exposes the wrapped engine port to classes in this package.
     */
    OutputPort<?> getOutputPort() {
        return outputPort;
    }

}
