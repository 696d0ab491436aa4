package org.welrano.decklight;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Common base of every node type: name, description, skill level, engine id and ports. The ports
 * are the public non-array port fields, found on first use (constructors may still replace them),
 * superclass fields first in declaration order; the list index is the port number.
 */
public abstract class BounceletBase {

	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	private final String name;
	private final String description;
	private final int id = NEXT_ID.incrementAndGet();
	private SkillType skillType = SkillType.NORMAL;
	private List<InputPort<?>> inputPorts;
	private List<OutputPort<?>> outputPorts;

	protected BounceletBase(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public SkillType getSkillType() {
		return skillType;
	}

	public void setSkillType(SkillType skillType) {
		this.skillType = skillType;
	}

	/**
	 * Engine id, unique in this JVM.
	 */
	public int getId() {
		return id;
	}

	public List<InputPort<?>> getInputPorts() {
		if (inputPorts == null)
			scanPorts();
		return inputPorts;
	}

	public List<OutputPort<?>> getOutputPorts() {
		if (outputPorts == null)
			scanPorts();
		return outputPorts;
	}

	/**
	 * Collects the port fields; a Bouncelet becomes the owner of its ports.
	 */
	void scanPorts() {
		List<Class<?>> classes = new ArrayList<>();
		for (Class<?> c = getClass(); c != BounceletBase.class; c = c.getSuperclass())
			classes.add(0, c);
		List<InputPort<?>> inputs = new ArrayList<>();
		List<OutputPort<?>> outputs = new ArrayList<>();
		Map<Port<?>, Boolean> seen = new IdentityHashMap<>();
		for (Class<?> c : classes) {
			for (Field field : c.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (!Modifier.isPublic(mod) || Modifier.isStatic(mod) || field.getType().isArray())
					continue;
				Object value;
				try {
					field.setAccessible(true);
					value = field.get(this);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				if (!(value instanceof Port) || seen.put((Port<?>) value, Boolean.TRUE) != null)
					continue;
				if (this instanceof Bouncelet)
					((Port<?>) value).bouncelet = (Bouncelet) this;
				if (value instanceof InputPort)
					inputs.add((InputPort<?>) value);
				else if (value instanceof OutputPort)
					outputs.add((OutputPort<?>) value);
			}
		}
		inputPorts = Collections.unmodifiableList(inputs);
		outputPorts = Collections.unmodifiableList(outputs);
	}

	/**
	 * A fresh instance of the same class, made with its no-argument constructor.
	 */
	public BounceletBase newInstance() {
		try {
			return getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + getClass().getName(), e);
		}
	}

	/**
	 * Called when the bouncelet leaves its graph. Drops the output data; the bouncelet may be added
	 * to a graph again.
	 */
	public void dispose() {
		for (OutputPort<?> out : getOutputPorts())
			out.clear();
	}

	@Override
	public String toString() {
		return name + "#" + id;
	}
}
