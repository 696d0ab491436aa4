package org.welrano.decklight;

import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * A typed connection point of a bouncelet. Ports are the bouncelet's public fields; besides their
 * description they hold the current value and its modified flag, which subclasses may use directly.
 */
public abstract class Port<T> {

	private final Class<T> dataType;
	private final String name;
	private final String description;
	private ScaleType scaleType = ScaleType.LINEAR;
	private SkillType skillType = SkillType.NORMAL;

	/**
	 * Input: the value received or written last. Output: the block or value produced last.
	 */
	protected T value;

	/**
	 * Input: new data arrived since the owner's last cycle. Output: the owner's last cycle produced
	 * new data.
	 */
	protected boolean modified;

	/**
	 * Owning leaf bouncelet, set when its ports are discovered.
	 */
	Bouncelet bouncelet;

	/**
	 * Engine cursor: the owner's cycle count of the source block this input received last.
	 */
	long consumed = -1;

	/**
	 * Engine side: copies of the source's blocks that this input has not taken yet, kept when the
	 * source runs on for a consumer that pulls at another rate.
	 */
	final java.util.ArrayDeque<Object> backlog = new java.util.ArrayDeque<>();

	protected Port(Class<T> dataType, String name, String description) {
		this.dataType = dataType;
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Class<T> getDataType() {
		return dataType;
	}

	public ScaleType getScaleType() {
		return scaleType;
	}

	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
	}

	public SkillType getSkillType() {
		return skillType;
	}

	public void setSkillType(SkillType skillType) {
		this.skillType = skillType;
	}

	public Bouncelet getBouncelet() {
		return bouncelet;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * Copies the input's current value into the output as new data, e.g. to prime a feedback loop.
	 */
	public static <T> void transfer(InputPort<? extends T> in, OutputPort<T> out) {
		out.value = in.peek();
		out.modified = true;
	}
}
