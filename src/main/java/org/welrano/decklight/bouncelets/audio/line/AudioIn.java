package org.welrano.decklight.bouncelets.audio.line;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.audio.device.AudioException;
import org.welrano.decklight.audio.device.AudioIO;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InInt;
import org.welrano.utils.Severity;

/**
 * Records the audio device's input: one block of the configured block size per cycle, channel i
 * being device input channel i. The device is requested when the graph starts playing and released
 * in dispose(); a device that fails gives silence at real-time pace.
 */
public class AudioIn extends Bouncelet {

	public InInt inChannels = new InInt(true, "channels", "Number of recorded channels", 2, 1, 16);
	public InInt inDevice = new InInt("device", "Record device number (0 = default)", 0, 0, 16);

	public OutAudio outAudio = new OutAudio("out", "Recorded audio");

	/** {device, channels, rate, frames, buffers} of the last request, null when released */
	private int[] requested;
	private float[] buffer;
	private boolean failed;

	public AudioIn() {
		super("audio.line.in", "Audio input of the sound card");
	}

	@Override
	public boolean isSource() {
		return true;
	}

	@Override
	protected void reset() {
		super.reset();
		request();
		failed = false;
	}

	private void request() {
		int[] want = { inDevice.read(), inChannels.read(), AudioConfig.getSampleRate(), AudioConfig.blockSize(), AudioConfig.getBuffers() };
		if (!Arrays.equals(want, requested)) {
			requested = want;
			AudioIO.instance().requestRecord(want[0], want[1], want[2], want[3], want[4]);
		}
	}

	@Override
	public void cycle() {
		request();
		int nbChannels = requested[1];
		int nbFrames = requested[3];
		int count = nbChannels * nbFrames;
		if (buffer == null || buffer.length != count)
			buffer = new float[count];
		try {
			AudioIO.instance().recordBuffer(buffer, 0, count);
		} catch (AudioException ex) {
			if (!failed)
				log(GraphErrorType.DeviceError, Severity.Error, "Cannot record: {0}", ex.getMessage());
			failed = true;
			Arrays.fill(buffer, 0f);
			try {
				Thread.sleep(nbFrames * 1000L / requested[2]);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
		}
		outAudio.prepare(nbChannels, nbFrames, null);
		float[][] data = outAudio.get().data;
		for (int i = 0, f = 0; f < nbFrames; f++) {
			for (int c = 0; c < nbChannels; c++)
				data[c][f] = buffer[i++];
		}
	}

	@Override
	public void dispose() {
		if (requested != null) {
			AudioIO.instance().releaseRecord();
			requested = null;
		}
		super.dispose();
	}
}
