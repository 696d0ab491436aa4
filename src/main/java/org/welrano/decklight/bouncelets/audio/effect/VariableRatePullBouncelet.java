/*
 * Base for effects whose output is computed on demand: a downstream fetch from outAudio runs the
 * setup checks, the subclass setup and process, then returns the port's data. cycle() only appends
 * the current input block to inputQueue, one queue per channel. The input block is read once and
 * cached in inData until pushInputBlock absorbs it, so setup can inspect the same block that cycle
 * later queues.
 */
package org.welrano.decklight.bouncelets.audio.effect;

import org.welrano.common.math.Fraction;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.FloatQueue;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InputPort;

public abstract class VariableRatePullBouncelet extends Bouncelet {
	public OutAudio outAudio = new OutAudio("out", "Output Audio Wave") {
		@Override public boolean isManual() { return true; }
		@Override protected WaveData fetch(InputPort<? super WaveData> target) {
			cycleOutput();
			WaveData result = super.fetch(target);
			setModified(true);
			return result;
		}
	};

	public VariableRatePullBouncelet(String name, String description) {
		super(name, description, true);
	}

	protected abstract InAudio getInAudio();

	protected abstract Fraction getRatio();

	private Fraction prevRatio = null;
	protected int nbFrames;
	protected int nbChans;

	protected abstract int getMaxPreSamples(Fraction ratio);

	@Override protected void reset() {
		super.reset();
		inputQueue = null;
		nbChans = 0;
	}

	@Override public final void cycle() {
		this.pushInputBlock();
	}

	private WaveData inData;

	/**
	 * With absorb false the block stays cached; with true the cache is cleared, so the next call
	 * reads a new block from the port.
	 */
	private WaveData getInData(boolean absorb) {
		if (inData == null) {
			inData = getInAudio().read();
		}
		WaveData result = inData;
		if (absorb) {
			inData = null;
		}
		return result;
	}

	@Override public Fraction timeSkew() { return getRatio(); }

	private void cycleOutput() {
		boolean changes = this.setupRequired();
		changes |= this.commonSetup(changes);
		this.setup(changes);
		this.process();
	}

	private boolean commonSetup(boolean changes) {
		Fraction ratio = this.getRatio();

		WaveData srcWave = getInData(false);
		changes |= this.outAudio.prepare(srcWave.nbChannels, srcWave.nbFrames, srcWave.windowing);

		// Reset input queue
		if (changes || (inputQueue == null)) {
			// Room for the input consumed by one block at the current ratio plus the subclass's
			// pre-samples; for example, 1024 frames at ratio 3/2 give 1536 +
			// getMaxPreSamples(ratio), with rounding from the +0.5.
			int initialBufferSize = (int)(srcWave.nbFrames * ratio.doubleValue() + 0.5) + this.getMaxPreSamples(ratio);
			this.inputQueue = new FloatQueue[srcWave.nbChannels];
			for (int i = 0; i < srcWave.nbChannels; i++) {
				this.inputQueue[i] = new FloatQueue(initialBufferSize, initialBufferSize+srcWave.nbFrames);
			}
			this.nbFrames = srcWave.nbFrames;
			this.nbChans = srcWave.nbChannels;
			changes = true;
		}

		// Check for new ratio
		if (this.prevRatio != ratio) {
			changes = true;
		}
		this.prevRatio = ratio;
		return changes;
	}

	protected boolean setupRequired() { return false; }

	protected abstract void setup(boolean changes);

	protected abstract void process();

	protected FloatQueue[] inputQueue;

	private void pushInputBlock() {
		WaveData inData = this.getInData(true);
		for (int chan = 0; chan < this.nbChans; chan++) {
			this.inputQueue[chan].pushArray(inData.data[chan]);
		}
	}
}
