/*
 * Adapts a BounceletBase to the BounceletInfo view. Name, description and skill type are read
 * straight from the wrapped object. The port lists are built on first request and then reused;
 * each port is wrapped with a back-reference to this adapter and its position in the underlying
 * list. Documentation is found by unwrapping any chain of incarnations to the innermost bouncelet
 * and loading a text resource named after that class.
 */
package org.welrano.decklight.server;

import java.util.ArrayList;
import java.util.List;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bridge.BounceletInfo;
import org.welrano.decklight.bridge.InputPortInfo;
import org.welrano.decklight.bridge.OutputPortInfo;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.IncarnatedBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;
import org.welrano.utils.ResourceLoader;

/**
 * Implementation for {@link BounceletInfo}
 * 
 */
public class BounceletImpl implements BounceletInfo {

    private final BounceletBase bouncelet;
    private List<InputPortInfo> inputPorts;
    private List<OutputPortInfo> outputPorts;

    public BounceletImpl(BounceletBase bouncelet) {
        this.bouncelet = bouncelet;
    }

    /**
     * Package-private so DecklightImpl can reach the template and create a fresh instance from it
     * when a bouncelet is added.
     */
    BounceletBase getTarget() {
        return bouncelet;
    }

    @Override
    public String getName() {
        return bouncelet.getName();
    }

    @Override
    public String getDescription() {
        return bouncelet.getDescription();
    }

    @Override
    
    public String getDocumentation() {
        BounceletBase b = bouncelet;
        // Each incarnation wraps another bouncelet, so following getTarget until a non-incarnation
        // is reached gives, for a chain two deep, the innermost class.
        while (b instanceof IncarnatedBouncelet) {
            IncarnatedBouncelet incarnation = (IncarnatedBouncelet) b;
            b = incarnation.getTarget();
        }
        Class<?> bClass = b.getClass();
        String name = bClass.getSimpleName();
        // For a class whose simple name is Foo, the resource is Foo.txt, resolved relative to that
        // class.
        return ResourceLoader.getResourceAsString(bClass,
                name + ".txt");
    }

    @Override
    public SkillType getSkillType() {
        return bouncelet.getSkillType();
    }

    @Override
    public List<InputPortInfo> getInputPorts() {
        // The list is read once from the bouncelet; later calls return the same list even if the
        // bouncelet's ports change.
        if (inputPorts == null) {
            List<InputPort<?>> ports = bouncelet.getInputPorts();
            inputPorts = new ArrayList<InputPortInfo>(ports.size());
            // The index i becomes the port number, so port numbers match positions in the
            // bouncelet's list, starting at 0.
            for (int i = 0; i < ports.size(); i++) {
                inputPorts.add(new InputPortImpl(this, ports.get(i), i));
            }
        }
        return inputPorts;
    }

    @Override
    public List<OutputPortInfo> getOutputPorts() {
        if (outputPorts == null) {
            List<OutputPort<?>> ports = bouncelet.getOutputPorts();
            outputPorts = new ArrayList<OutputPortInfo>(ports.size());
            for (int i = 0; i < ports.size(); i++) {
                outputPorts.add(new OutputPortImpl(this, ports.get(i), i));
            }
        }
        return outputPorts;
    }

}
