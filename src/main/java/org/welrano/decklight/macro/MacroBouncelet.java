package org.welrano.decklight.macro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * A bouncelet made of parts: it does no processing itself. The graph adds its parts and lets it
 * wire them; its ports are the parts' own port objects, as listed by getMacroInputPorts and
 * getMacroOutputPorts.
 */
public abstract class MacroBouncelet extends BounceletBase {

	protected MacroBouncelet(String name, String description) {
		super(name, description);
	}

	/**
	 * Wires the parts and writes their fixed settings; called once when the macro is added to a
	 * graph, after its parts.
	 */
	public abstract void createInternalConnections(Connector connector);

	protected abstract InputPort<?>[] getMacroInputPorts();

	protected abstract OutputPort<?>[] getMacroOutputPorts();

	/**
	 * Every part to add to the graph.
	 */
	public abstract BounceletBase[] getParts();

	@Override
	public List<InputPort<?>> getInputPorts() {
		return Collections.unmodifiableList(Arrays.asList(getMacroInputPorts()));
	}

	@Override
	public List<OutputPort<?>> getOutputPorts() {
		return Collections.unmodifiableList(Arrays.asList(getMacroOutputPorts()));
	}

	/**
	 * Wires the internals of the parts that are macros themselves.
	 */
	protected void createDeepInternalConnections(Connector connector, BounceletBase[] parts) {
		for (BounceletBase part : parts) {
			if (part instanceof MacroBouncelet)
				((MacroBouncelet) part).createInternalConnections(connector);
		}
	}

	/**
	 * The parts with each macro replaced by its own parts.
	 */
	protected BounceletBase[] getDeepParts(BounceletBase[] parts) {
		List<BounceletBase> result = new ArrayList<>();
		for (BounceletBase part : parts) {
			if (part instanceof MacroBouncelet)
				result.addAll(Arrays.asList(((MacroBouncelet) part).getParts()));
			else
				result.add(part);
		}
		return result.toArray(new BounceletBase[0]);
	}
}
