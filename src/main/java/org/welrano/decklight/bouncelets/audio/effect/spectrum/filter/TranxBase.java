/*
 * Streams audio through a short-time Fourier transform and splits it into two signals: out0
 * carries the bins detected as transient and out1 carries the rest. Each cycle, process appends
 * the new frames to circular input buffers and analyzes their mono sum with two Hann windows of
 * different effective lengths. It marks the bins where the shorter window sees more power, then
 * transforms each channel, routes its bins, inverts both spectra and overlap-adds them into
 * circular output buffers. setup reallocates and zeroes all of this state whenever the frame
 * count, channel count or either block size changes.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import java.util.Arrays;
import java.util.BitSet;

import org.welrano.common.dsp.BooFFT;
import org.welrano.common.dsp.Windows;
import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

/** Splits audio into transient bins (out0) and the remaining bins (out1). */
public class TranxBase extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InPowerOf2 inBlockSize0 = new InPowerOf2(true, "blockSize0", "FFT Size 0", PowerOf2.p1024);
	public InPowerOf2 inBlockSize1 = new InPowerOf2(true, "blockSize1", "FFT Size 1", PowerOf2.p4096);
	public OutAudio outAudio0 = new OutAudio("out0", "Out 0");
	public OutAudio outAudio1 = new OutAudio("out1", "Out 1");

	private int blockSize;
	private int shiftSize;
	private int nbChans;
	private float[] srcBuffer;
	private float[][] inBuffer;
	private int inIndex;
	private float[] block;

	private float[] window0;
	private float[] window1;
	private BooFFT fft;
	private Cmplx[] spectrum0;
	private Cmplx[] spectrum1;

	private BitSet transients;
	private float[] result0;
	private float[] result1;

	private float[] invWindow;

	private float[][] outBuffer0;
	private float[][] outBuffer1;
	private int outIndex;

	/** Constructs TranxBase audio effect */
	public TranxBase() {
		super("audio.effect.spectrum.filter.tranx-base", "(Internal)");
		super.setSkillType(SkillType.EXPERT);
		inBlockSize0.setSkillType(SkillType.ADVANCED);
		inBlockSize1.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public void cycle() {
		setup();
		process();
	}

	private void setup() {
		WaveData wave = inAudio.peek();
		if (wave.nbFrames != shiftSize || wave.nbChannels != nbChans || inBlockSize0.isModified() || inBlockSize1.isModified()) {
			// array sizes
			shiftSize = wave.nbFrames;
			nbChans = wave.nbChannels;
			// block size analysis
			int b0 = inBlockSize0.read().intValue();
			int b1 = inBlockSize1.read().intValue();
			blockSize = b0 > b1 ? b0 : b1;
			// The larger size sets the block, and the smaller size's window is shrunk by the size
			// ratio. With the defaults 1024 and 4096, blockSize is 4096, shrink0 is 4 and shrink1
			// is 1; equal sizes give 1 for both.
			int shrink0 = b0 > b1 ? 1 : b1 / b0;
			int shrink1 = b0 > b1 ? b0 / b1 : 1;
			// analysis buffers
			srcBuffer = new float[blockSize];
			inBuffer = new float[nbChans][blockSize];
			inIndex = 0;
			block = new float[blockSize];
			window0 = new float[blockSize];
			window1 = new float[blockSize];
			Windows.fillShrunkWindow(window0, Windows.HannCoefs, shrink0);
			Windows.fillShrunkWindow(window1, Windows.HannCoefs, shrink1);
			fft = BooFFT.getInstance(blockSize / 2);
			// A real FFT of blockSize samples has blockSize/2 + 1 non-redundant bins, for example
			// 2049 for a block of 4096.
			int nbBins = blockSize / 2 + 1;
			spectrum0 = Cmplx.newArray(nbBins);
			spectrum1 = Cmplx.newArray(nbBins);
			transients = new BitSet(nbBins);
			result0 = new float[blockSize];
			result1 = new float[blockSize];
			invWindow = new float[shiftSize];
			float hann[] = new float[blockSize];
			Windows.fillWindow(hann, blockSize, Windows.HannCoefs);
			Windows.fillInverseWindow(window0, hann, invWindow, blockSize, shiftSize);
			outBuffer0 = new float[nbChans][blockSize];
			outBuffer1 = new float[nbChans][blockSize];
			outIndex = 0;
		}
	}

	private void process() {
		WaveData inWave = inAudio.read();
		outAudio0.prepare(inWave.nbChannels, inWave.nbFrames, inWave.windowing);
		outAudio1.prepare(inWave.nbChannels, inWave.nbFrames, inWave.windowing);
		WaveData outWave0 = outAudio0.get();
		WaveData outWave1 = outAudio1.get();
		// analyze
		assert inWave.nbFrames == shiftSize;
		// srcBuffer holds the sum of all channels, so its newest slice is zeroed before adding.
		// The slice stays inside the array only while blockSize is a multiple of the frame count.
		Arrays.fill(srcBuffer, inIndex, inIndex + shiftSize, 0.f);
		for (int chan = 0; chan < inWave.nbChannels; ++chan) {
			float input[] = inWave.data[chan];
			for (int i = 0; i < shiftSize; ++i) {
				srcBuffer[inIndex + i] += input[i];
				inBuffer[chan][inIndex + i] = input[i];
			}
		}
		// After advancing, inIndex points at the oldest sample, so the reads below run from oldest
		// to newest. For example, with blockSize 4096 and 1024 frames written at 1024..2047,
		// inIndex becomes 2048 and block[0] takes srcBuffer[2048].
		inIndex = (inIndex + shiftSize) % blockSize;
		for (int i = 0; i < blockSize; ++i) {
			block[i] = srcBuffer[(i + inIndex) % blockSize] * window0[i];
		}
		fft.forwR2C(block, spectrum0);
		for (int i = 0; i < blockSize; ++i) {
			block[i] = srcBuffer[(i + inIndex) % blockSize] * window1[i];
		}
		fft.forwR2C(block, spectrum1);
		// transient detection
		for (int i = 0; i < spectrum0.length; ++i) {
			float e0 = spectrum0[i].powerMag();
			float e1 = spectrum1[i].powerMag();
			// Below, spectrum1 is reused as an output buffer and spectrum0 as the channel's
			// spectrum, so every flag must be set before the per-channel loop starts.
			transients.set(i, e0 > e1);
		}
		// tranx
		for (int chan = 0; chan < nbChans; ++chan) {
			for (int i = 0; i < blockSize; ++i) {
				block[i] = inBuffer[chan][(i + inIndex) % blockSize] * window0[i];
			}
			fft.forwR2C(block, spectrum0);
			// Transient bins stay in spectrum0 for out0, and every other bin moves to spectrum1
			// for out1, so each bin reaches exactly one output.
			for (int i = 0; i < spectrum0.length; ++i) {
				if (!transients.get(i)) {
					spectrum1[i].set(spectrum0[i]);
					spectrum0[i].clear();
				} else {
					spectrum1[i].clear();
				}
			}
			Windows.convolveHann(spectrum0);
			fft.backC2R(spectrum0, result0);
			Windows.convolveHann(spectrum1);
			fft.backC2R(spectrum1, result1);
			// store
			for (int i = 0; i < blockSize - shiftSize; ++i) {
				outBuffer0[chan][(i + outIndex) % blockSize] += result0[i];
				outBuffer1[chan][(i + outIndex) % blockSize] += result1[i];
			}
			for (int i = blockSize - shiftSize; i < blockSize; ++i) {
				outBuffer0[chan][(i + outIndex) % blockSize] = result0[i];
				outBuffer1[chan][(i + outIndex) % blockSize] = result1[i];
			}
			// transfer & normalize
			float output0[] = outWave0.data[chan];
			float output1[] = outWave1.data[chan];
			// The emitted slot has received contributions from blockSize / shiftSize blocks. It is
			// scaled by invWindow, which setup derives from window0 and a full-length Hann window.
			for (int i = 0; i < shiftSize; ++i) {
				output0[i] = outBuffer0[chan][i + outIndex] * invWindow[i];
				output1[i] = outBuffer1[chan][i + outIndex] * invWindow[i];
			}
		}
		// maintain
		outIndex = (outIndex + shiftSize) % blockSize;
	}
}
