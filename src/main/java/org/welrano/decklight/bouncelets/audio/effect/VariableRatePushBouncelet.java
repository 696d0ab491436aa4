/*
 * Base for effects that consume one input block per cycle() and deliver their output through
 * per-channel queues. cycle() rebuilds the queues and outputBuffer when the input format changes,
 * then runs the subclass setup and process, which fill outputQueue. Each fetch from outAudio pops
 * one block per channel into the port's data. The output port reports itself manual only once the
 * queues exist, which is after the first cycle.
 */
package org.welrano.decklight.bouncelets.audio.effect;

import org.welrano.common.math.Fraction;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.FloatQueue;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InputPort;

public abstract class VariableRatePushBouncelet extends Bouncelet {
	public OutAudio outAudio = new OutAudio("out", "Output Audio Wave") {
		@Override public boolean isManual() {
			if (outputQueue != null) { return true; }
			return false;
		}

		@Override protected WaveData fetch(InputPort<? super WaveData> target) {
			sendOutputBlock();
			WaveData result = super.fetch(target);
			setModified(true);
			return result;
		}
	};

	public VariableRatePushBouncelet(String name, String description) {
		super(name, description, true);
	}

	protected abstract InAudio getInAudio();

	protected abstract Fraction getRatio();

	protected abstract int getInterpolationGap();

	private Fraction prevRatio = null;
	protected int nbFrames;
	protected int nbChans;

	@Override protected void reset() {
		super.reset();
		outputQueue = null;
		outputBuffer = null;
	}

	@Override public final void cycle() {
		boolean changes = this.commonSetup();
		this.setup(changes);
		process();
	}

	private boolean commonSetup() {
		Fraction ratio = this.getRatio();

		WaveData input = this.getInAudio().peek();
		boolean changes = outAudio.prepare(input.nbChannels, input.nbFrames, input.windowing);

		int inputBufferSize;
		int outputBufferSize;

		// Reset output queue
		if (changes || (outputQueue == null)) {
			// Make sure we have all interpolation push samples before we start
			inputBufferSize = input.nbFrames + this.getInterpolationGap();
			// Sizes the buffer for one block scaled by whichever of multiplying or dividing by the
			// ratio gives the larger result; for example, 1024 frames at ratio 1/2 give 2048 plus
			// the interpolation gap.
			if (ratio.compareTo(1L) >= 0) {
				outputBufferSize = (int)(input.nbFrames * ratio.doubleValue()) + this.getInterpolationGap();
			} else {
				outputBufferSize = (int)(input.nbFrames / ratio.doubleValue()) + this.getInterpolationGap();
			}

			this.outputQueue = new FloatQueue[input.nbChannels];
			for (int i = 0; i < input.nbChannels; i++) {
				this.outputQueue[i] = new FloatQueue(inputBufferSize, inputBufferSize + outputBufferSize);
			}
			this.outputBuffer = new float[input.nbChannels][outputBufferSize];
			this.nbFrames = input.nbFrames;
			this.nbChans = input.nbChannels;
			changes = true;
		}

		// Check for new ratio
		if (this.prevRatio != ratio) {
			changes = true;
		}
		this.prevRatio = ratio;
		return changes;
	}

	protected abstract void setup(boolean changes);

	protected abstract void process();

	protected FloatQueue[] outputQueue;
	protected float[][] outputBuffer;

	private void sendOutputBlock() {
		WaveData output = this.outAudio.get();
		for (int chan = 0; chan < output.nbChannels; chan++) {
			// Pops one output block's worth of samples from each channel's queue into the port's
			// arrays.
			this.outputQueue[chan].popArray(output.data[chan]);
		}
		outAudio.setModified(true);
	}

	@Override public Fraction timeSkew() { return getRatio(); }

}
