package org.welrano.decklight;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

import org.welrano.decklight.bouncelets.BounceletLibrary;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.play.PlayStateChangeListener;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;
import org.welrano.decklight.ports.ValueOutputPort;
import org.welrano.utils.Severity;

/**
 * The engine: a graph of bouncelets run by its own thread. Server time counts samples at
 * AudioConfig.getSampleRate() from 0 at construction and advances one block per step. While
 * playing, steps run as fast as the I/O bouncelets let them; otherwise time advances at
 * wall-clock rate. Input changes and play state changes wait for a commit and are applied at the
 * start of the first step at or after the commit time. Graph edits apply at once between steps.
 * Listeners are called on the engine thread, outside the graph lock.
 */
public class Decklight {

	/**
	 * Changes released by one commit.
	 */
	private static class Batch {
		final long when;
		final long seq;
		final List<Runnable> changes;

		Batch(long when, long seq, List<Runnable> changes) {
			this.when = when;
			this.seq = seq;
			this.changes = changes;
		}
	}

	private final ReentrantLock lock = new ReentrantLock(true);
	private final List<Bouncelet> bouncelets = new ArrayList<>();
	private List<Bouncelet> roots;
	private final Map<OutputPort<?>, List<InputPort<?>>> consumers = new HashMap<>();
	private static final int BACKLOG = 1024;
	private final List<Runnable> pending = new ArrayList<>();
	private final PriorityQueue<Batch> batches = new PriorityQueue<>(
			(a, b) -> a.when != b.when ? Long.compare(a.when, b.when) : Long.compare(a.seq, b.seq));
	private long seq;
	private final List<Runnable> events = new ArrayList<>();
	private final List<PlayStateChangeListener> playListeners = new CopyOnWriteArrayList<>();
	private final List<GraphListener> graphListeners = new CopyOnWriteArrayList<>();
	private volatile long time;
	private volatile PlayState state = PlayState.STOP;
	private volatile boolean running = true;
	private long step;
	private final FlowEngine flow = this::requestData;
	private static final BounceletLibrary LIBRARY = new BounceletLibrary();

	public Decklight() {
		Thread thread = new Thread(this::run, "Decklight engine");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The bouncelet templates by name.
	 */
	public Map<String, BounceletBase> getBounceletTypes() {
		return LIBRARY.getBouncelets();
	}

	/**
	 * Server time in samples.
	 */
	public long getTime() {
		return time;
	}

	/**
	 * Adds a bouncelet, keeping its input values but marking them modified so it re-emits its
	 * state, then calls its init(). A bouncelet already in this graph is ignored. A macro adds its
	 * parts, then makes its internal connections through addConnection.
	 */
	public void addBouncelet(BounceletBase b) {
		if (b instanceof MacroBouncelet) {
			lock.lock();
			try {
				for (BounceletBase part : ((MacroBouncelet) b).getParts())
					addBouncelet(part);
				((MacroBouncelet) b).createInternalConnections(this::addConnection);
			} finally {
				lock.unlock();
			}
			return;
		}
		if (!(b instanceof Bouncelet))
			throw new IllegalArgumentException("Cannot add " + b);
		Bouncelet bouncelet = (Bouncelet) b;
		lock.lock();
		try {
			if (bouncelets.contains(bouncelet))
				return;
			bouncelet.scanPorts();
			for (InputPort<?> in : bouncelet.getInputPorts())
				in.setModified(true);
			bouncelet.graph = this;
			bouncelet.lastStep = -1;
			bouncelet.busy = false;
			bouncelets.add(bouncelet);
			roots = null;
			bouncelet.init();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Removes a bouncelet (a macro: its parts) and its connections, then disposes it.
	 */
	public void removeBouncelet(BounceletBase b) {
		lock.lock();
		try {
			if (b instanceof MacroBouncelet) {
				for (BounceletBase part : ((MacroBouncelet) b).getParts())
					removeBouncelet(part);
			}
			if (!bouncelets.remove(b))
				return;
			Bouncelet bouncelet = (Bouncelet) b;
			for (Bouncelet other : bouncelets) {
				for (InputPort<?> in : other.getInputPorts()) {
					if (in.isConnected() && in.getSource().getBouncelet() == bouncelet)
						unlink(in);
				}
			}
			for (InputPort<?> in : bouncelet.getInputPorts()) {
				if (in.isConnected())
					unlink(in);
			}
			leave(bouncelet);
			roots = null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Connects src to dst. Both must belong to bouncelets of this graph and dst must accept src's
	 * data type; an input takes one source.
	 */
	public <T> void addConnection(OutputPort<? extends T> src, InputPort<T> dst) {
		lock.lock();
		try {
			Bouncelet from = src.getBouncelet();
			Bouncelet to = dst.getBouncelet();
			if (from == null || from.graph != this || to == null || to.graph != this)
				throw new IllegalArgumentException("Port not in this graph: " + src.getName() + " -> " + dst.getName());
			if (!dst.getDataType().isAssignableFrom(src.getDataType()))
				throw new IllegalArgumentException("Incompatible ports: " + src.getName() + " -> " + dst.getName());
			if (dst.getSource() == src)
				return;
			if (dst.isConnected())
				throw new IllegalArgumentException("Input already connected: " + to + ":" + dst.getName());
			dst.setSource(src);
			((Port<?>) dst).consumed = -1;
			((Port<?>) dst).backlog.clear();
			dst.sourceChanged();
			roots = null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Disconnects src from dst; a pair that is not connected is ignored.
	 */
	public void removeConnection(OutputPort<?> src, InputPort<?> dst) {
		lock.lock();
		try {
			if (dst.getSource() == src && src != null) {
				unlink(dst);
				roots = null;
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Sets an input on the next commit. Numbers are converted to the port's number type, and a
	 * File or String to a URL ("" means none).
	 */
	@SuppressWarnings("unchecked")
	public <E> void setInput(InputPort<E> port, E value) {
		E converted = (E) convert(port.getDataType(), value);
		lock.lock();
		try {
			pending.add(() -> port.write(converted));
		} finally {
			lock.unlock();
		}
	}

	private static Object convert(Class<?> type, Object value) {
		if (value == null || type.isInstance(value))
			return value;
		try {
			if (value instanceof Number) {
				Number n = (Number) value;
				if (type == Double.class)
					return n.doubleValue();
				if (type == Integer.class)
					return n.intValue();
			} else if (type == URL.class && value instanceof File) {
				return ((File) value).toURI().toURL();
			} else if (type == URL.class && value instanceof String) {
				return ((String) value).isEmpty() ? null : new URL((String) value);
			}
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
		throw new IllegalArgumentException("A " + type.getSimpleName() + " port does not take " + value);
	}

	/**
	 * Releases the pending changes, applied together at the first step at or after the time.
	 */
	public void commit(long when) {
		lock.lock();
		try {
			if (!pending.isEmpty()) {
				batches.add(new Batch(when, seq++, new ArrayList<>(pending)));
				pending.clear();
			}
		} finally {
			lock.unlock();
		}
	}

	public void commit() {
		commit(getTime());
	}

	/**
	 * Changes the play state on the next commit, which decides the time (callers pass the commit
	 * time as when). onApplied, which may be null, then runs on the engine thread before the
	 * listeners are told. Going from STOP to PLAY resets every bouncelet.
	 */
	public void setPlayState(PlayState newState, long when, Runnable onApplied) {
		lock.lock();
		try {
			pending.add(() -> applyPlayState(newState, onApplied));
		} finally {
			lock.unlock();
		}
	}

	/**
	 * A bouncelet's request, applied at the next step on its own.
	 */
	void requestPlayState(PlayState newState) {
		lock.lock();
		try {
			List<Runnable> change = new ArrayList<>();
			change.add(() -> applyPlayState(newState, null));
			batches.add(new Batch(time, seq++, change));
		} finally {
			lock.unlock();
		}
	}

	private void applyPlayState(PlayState newState, Runnable onApplied) {
		if (state == PlayState.STOP && newState == PlayState.PLAY) {
			for (Bouncelet b : bouncelets) {
				b.owed = 0;
				try {
					b.reset();
				} catch (RuntimeException e) {
					report(GraphErrorType.ServerError, Severity.Error, e.toString(), b);
				}
			}
		}
		state = newState;
		long when = time;
		events.add(() -> {
			if (onApplied != null)
				onApplied.run();
			for (PlayStateChangeListener l : playListeners)
				l.playStateChanged(newState, when);
		});
	}

	public void addPlayStateChangeListener(PlayStateChangeListener listener) {
		playListeners.add(listener);
	}

	public void removePlayStateChangeListener(PlayStateChangeListener listener) {
		playListeners.remove(listener);
	}

	public void addGraphListener(GraphListener listener) {
		graphListeners.add(listener);
	}

	public void removeGraphListener(GraphListener listener) {
		graphListeners.remove(listener);
	}

	void report(GraphErrorType type, Severity severity, String message, Object source) {
		lock.lock();
		try {
			events.add(() -> {
				for (GraphListener l : graphListeners)
					l.logMessage(type, severity, message, source);
			});
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Stops the engine thread, unlinks every connection, disposes every bouncelet and drops all
	 * pending changes. The bouncelets may be added to another graph afterwards.
	 */
	public void dispose() {
		lock.lock();
		try {
			running = false;
			for (Bouncelet b : bouncelets) {
				for (InputPort<?> in : b.getInputPorts()) {
					if (in.isConnected())
						unlink(in);
				}
			}
			for (Bouncelet b : bouncelets)
				leave(b);
			bouncelets.clear();
			roots = null;
			pending.clear();
			batches.clear();
			events.clear();
		} finally {
			lock.unlock();
		}
	}

	private static void unlink(InputPort<?> in) {
		in.setSource(null);
		((Port<?>) in).backlog.clear();
		in.sourceChanged();
	}

	private void leave(Bouncelet b) {
		b.graph = null;
		try {
			b.dispose();
		} catch (RuntimeException e) {
			report(GraphErrorType.ServerError, Severity.Error, e.toString(), b);
		}
	}

	private void run() {
		long deadline = System.nanoTime();
		while (running) {
			List<Runnable> out;
			lock.lock();
			try {
				if (!running)
					break;
				while (!batches.isEmpty() && batches.peek().when <= time) {
					for (Runnable change : batches.poll().changes)
						change.run();
				}
				if (state == PlayState.PLAY)
					runStep();
				time += AudioConfig.blockSize();
				out = new ArrayList<>(events);
				events.clear();
			} finally {
				lock.unlock();
			}
			for (Runnable event : out) {
				try {
					event.run();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			if (state == PlayState.PLAY) {
				deadline = System.nanoTime();
			} else {
				deadline += AudioConfig.blockSize() * 1000000000L / AudioConfig.getSampleRate();
				long wait = deadline - System.nanoTime();
				if (wait > 0)
					LockSupport.parkNanos(wait);
			}
		}
	}

	/**
	 * Cycles every root not yet cycled by a pull: the targets and the bouncelets whose outputs
	 * have no consumer.
	 */
	private void runStep() {
		step++;
		if (roots == null) {
			Set<Bouncelet> feeding = new HashSet<>();
			consumers.clear();
			for (Bouncelet b : bouncelets) {
				for (InputPort<?> in : b.getInputPorts()) {
					if (in.isConnected()) {
						feeding.add(in.getSource().getBouncelet());
						consumers.computeIfAbsent(in.getSource(), k -> new ArrayList<>()).add(in);
					}
				}
			}
			roots = new ArrayList<>();
			for (Bouncelet b : bouncelets) {
				if (b.isTarget() || !feeding.contains(b))
					roots.add(b);
			}
		}
		for (Bouncelet b : roots) {
			if (b.lastStep != step)
				cycleStep(b);
		}
	}

	/**
	 * The cycles of b in one step: one, or 1 / timeSkew() on average for a bouncelet that changes
	 * the rate (Resample at ratio 0.8 takes 1.25 input blocks per output block).
	 */
	private void cycleStep(Bouncelet b) {
		b.lastStep = step;
		for (b.owed += 1 / b.timeSkew().doubleValue(); b.owed > 0; b.owed--)
			cycle(b);
	}

	/**
	 * One cycle of b: outputs start unmodified, inputs are unmodified afterwards (after the next
	 * fetch for the owner of a manual output), and modified value outputs are reported to the
	 * graph listeners.
	 */
	private void cycle(Bouncelet b) {
		b.busy = true;
		boolean manual = false;
		for (OutputPort<?> out : b.getOutputPorts()) {
			keepForLagging(b, out);
			if (!out.isManual())
				out.setModified(false);
			else
				manual = true;
		}
		try {
			b.fullCycle(flow);
		} catch (RuntimeException e) {
			report(GraphErrorType.ServerError, Severity.Error, e.toString(), b);
		}
		if (!manual) {
			for (InputPort<?> in : b.getInputPorts())
				in.setModified(false);
		}
		b.cycles++;
		b.busy = false;
		List<OutputPort<?>> outputs = b.getOutputPorts();
		for (int i = 0; i < outputs.size(); i++) {
			OutputPort<?> out = outputs.get(i);
			if (out instanceof ValueOutputPort && out.isModified()) {
				int id = b.getId();
				int portNum = i;
				Object value = out.get();
				events.add(() -> {
					for (GraphListener l : graphListeners)
						l.portValueChanged(id, portNum, true, value);
				});
			}
		}
	}

	/**
	 * Before b makes a new block on out, each consumer that has not taken the current one yet (it
	 * pulls at another rate, e.g. through a BlockSize, or b runs on for a sibling output) gets a
	 * copy of it to take later, up to BACKLOG blocks.
	 */
	private void keepForLagging(Bouncelet b, OutputPort<?> out) {
		List<InputPort<?>> targets = consumers.get(out);
		Object value = out.get();
		if (targets == null || !(value instanceof WaveData || value instanceof SpectrumData) || out.isManual())
			return;
		Object copy = null;
		for (InputPort<?> in : targets) {
			Port<?> edge = in;
			if (edge.consumed == b.cycles || edge.consumed < 0)
				continue;
			if (copy == null)
				copy = copyBlock(value);
			if (edge.backlog.size() == BACKLOG)
				edge.backlog.poll();
			edge.backlog.add(copy);
		}
	}

	private static Object copyBlock(Object value) {
		if (value instanceof WaveData) {
			WaveData wave = (WaveData) value;
			WaveData copy = new WaveData(wave.nbChannels, wave.nbFrames);
			copy.windowing = wave.windowing;
			for (int c = 0; c < wave.nbChannels; c++)
				System.arraycopy(wave.data[c], 0, copy.data[c], 0, wave.nbFrames);
			return copy;
		}
		SpectrumData spectrum = (SpectrumData) value;
		SpectrumData copy = new SpectrumData(spectrum.nbChannels, spectrum.nbBins, spectrum.nbLayers, spectrum.hqxMode);
		copy.windowing = spectrum.windowing;
		for (int c = 0; c < spectrum.nbChannels; c++) {
			for (int i = 0; i < spectrum.nbBins; i++)
				copy.data[c][i].set(spectrum.data[c][i]);
		}
		return copy;
	}

	/**
	 * Gives in the next block of its source. A manual output is fetched on every request, after
	 * its owner's cycle in this step. Otherwise the owner is cycled unless in has not yet received
	 * its current block; an owner that is being cycled (a feedback loop) gives its previous block.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void requestData(InputPort<?> in) {
		OutputPort<?> src = in.getSource();
		if (src == null)
			return;
		Port<?> edge = in;
		Bouncelet owner = src.getBouncelet();
		if (!edge.backlog.isEmpty()) {
			((InputPort) in).write(edge.backlog.poll());
			edge.consumed = owner.cycles - edge.backlog.size() - 1;
			return;
		}
		boolean manual = src.isManual();
		// The owner runs for an input that holds its current block already (or none yet), but not
		// for one that is behind: that one takes the current block first.
		if (!owner.busy && (manual ? owner.lastStep != step
				: edge.consumed == owner.cycles || edge.consumed < 0 && owner.lastStep != step)) {
			if (owner.lastStep != step)
				cycleStep(owner);
			else
				cycle(owner);
		}
		if (!manual && edge.consumed == owner.cycles)
			return;
		edge.consumed = owner.cycles;
		in.pull();
		if (manual) {
			for (InputPort<?> done : owner.getInputPorts())
				done.setModified(false);
		}
		if (owner.busy && src.get() != null)
			in.setModified(true);
	}
}
