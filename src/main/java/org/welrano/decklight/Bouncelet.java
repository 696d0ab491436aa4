package org.welrano.decklight;

import org.welrano.common.math.Fraction;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;
import org.welrano.utils.Log;
import org.welrano.utils.Severity;

/**
 * A processing node of a Decklight graph. Each cycle turns the current input values into output
 * values. The engine cycles targets and bouncelets whose outputs nobody consumes, and every other
 * bouncelet when a consumer pulls its data.
 */
public abstract class Bouncelet extends BounceletBase {

	private final boolean target;

	// Engine state, guarded by the graph's lock.
	Decklight graph;
	long lastStep = -1;
	long cycles;
	double owed; // cycles owed to the rate change (timeSkew)
	boolean busy;
	private boolean inLatency;

	protected Bouncelet(String name, String description) {
		this(name, description, false);
	}

	/**
	 * A target is cycled on every step even when its outputs are consumed, e.g. an analysis whose
	 * state must follow every block.
	 */
	protected Bouncelet(String name, String description, boolean isTarget) {
		super(name, description);
		this.target = isTarget;
	}

	public boolean isTarget() {
		return target;
	}

	/**
	 * Processes one block: reads the inputs, writes the outputs.
	 */
	public abstract void cycle();

	/**
	 * Pulls every input through engine, then cycles. Override to pull inputs selectively.
	 */
	public void fullCycle(FlowEngine engine) {
		for (InputPort<?> in : getInputPorts())
			engine.requestData(in);
		cycle();
	}

	/**
	 * Called when the graph starts playing after STOP, before the first cycle.
	 */
	protected void reset() {
	}

	/**
	 * Called when the bouncelet is added to a graph, before any cycle.
	 */
	public void init() {
	}

	/**
	 * Own latency in samples.
	 */
	public int getLatency() {
		return 0;
	}

	/**
	 * Own latency plus the largest full latency of the bouncelets feeding connected inputs.
	 */
	public int getFullMaxLatency() {
		return getFullLatency(true);
	}

	/**
	 * Own latency plus the smallest full latency of the bouncelets feeding connected inputs.
	 */
	public int getFullMinLatency() {
		return getFullLatency(false);
	}

	/**
	 * A feedback loop adds nothing once it reaches a bouncelet already being measured.
	 */
	private int getFullLatency(boolean max) {
		if (inLatency)
			return 0;
		inLatency = true;
		try {
			Integer upstream = null;
			for (InputPort<?> in : getInputPorts()) {
				if (!in.isConnected())
					continue;
				Bouncelet source = in.getSource().getBouncelet();
				int latency = max ? source.getFullMaxLatency() : source.getFullMinLatency();
				if (upstream == null || (max ? latency > upstream : latency < upstream))
					upstream = latency;
			}
			return getLatency() + (upstream == null ? 0 : upstream);
		} finally {
			inLatency = false;
		}
	}

	/**
	 * True for generators that have no data input.
	 */
	public boolean isSource() {
		return false;
	}

	/**
	 * Output rate divided by input rate.
	 */
	public Fraction timeSkew() {
		return new Fraction(1L);
	}

	/**
	 * Asks the graph to change its play state at the current time, e.g. STOP at the end of a file.
	 */
	protected void setPlayState(PlayState state) {
		Decklight g = graph;
		if (g != null)
			g.requestPlayState(state);
	}

	/**
	 * Reports a message to the graph's listeners; pattern is a MessageFormat pattern, used as is
	 * when there are no args.
	 */
	protected void log(GraphErrorType type, Severity severity, String pattern, Object... args) {
		String message = Log.format(pattern, args);
		Decklight g = graph;
		if (g != null)
			g.report(type, severity, message, this);
		else
			System.err.println(severity + " " + type + " " + this + ": " + message);
	}

	/**
	 * Passes a new input value on to out; an unchanged input leaves out unmodified.
	 */
	protected <T> void transfer(InputPort<T> in, OutputPort<T> out) {
		if (in.isModified())
			Port.transfer(in, out);
	}

	/**
	 * Server time of the current block in seconds.
	 */
	protected double getTime() {
		Decklight g = graph;
		return g == null ? 0.0 : g.getTime() / (double) AudioConfig.getSampleRate();
	}

	/**
	 * Seconds per input block: the configured block size at the sample rate.
	 */
	protected double getInpRate() {
		return AudioConfig.blockSize() / (double) AudioConfig.getSampleRate();
	}
}
