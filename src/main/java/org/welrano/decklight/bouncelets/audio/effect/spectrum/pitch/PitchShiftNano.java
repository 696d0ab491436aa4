/*
 * Wires a macro that splits audio into components, pitch-shifts them on two separate
 * PitchShiftOcean paths, and sums the results. The input and its 300 Hz Butterworth lowpass both
 * feed sub, whose output is doubled and passed through beat extraction into short and long
 * outputs. The long output is split again by PeakPeek into melody and noise. The short and noise
 * audio are mixed into the O path with a 512 window, while melody and the lowpass band are mixed
 * into the V path with a 4096 window. Both paths shift by the same ratio and are summed without
 * normalization into the one macro output.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.base.SubWaves;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.PeakPeek;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.BeatExtract;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.FilterType;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.LowpassFilter;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.audio.flow.Synchronize;
import org.welrano.decklight.bouncelets.audio.flow.WavePipe;
import org.welrano.decklight.bouncelets.audio.line.AutoBlockSize;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class PitchShiftNano extends MacroBouncelet {

    /**
     * This single ratio value, limited to 0.9..1.1, feeds both pitch shifters so they always shift
     * by the same amount. It is also exposed as a macro input.
     */
    private final org.welrano.decklight.bouncelets.signal.values.Double ratio = 
            new org.welrano.decklight.bouncelets.signal.values.Double("ratio", "Ratio between the desired and the original pitch", 1.0, 0.9, 1.1);

	private final WavePipe input = new WavePipe();
	
	private final LowpassFilter lowpass= new LowpassFilter();
	
	private final SubWaves sub = new SubWaves();
	
	private final Volume mul2 = new Volume(); 
	
	private final Synchronize syncR = new Synchronize("R");
	
	private final WaveToSpectrum wave2spectrumB = new WaveToSpectrum();
	
	private final BeatExtract beatx = new BeatExtract();
	
	private final SpectrumToWave spectrum2waveS = new SpectrumToWave();
	
	private final SpectrumToWave spectrum2waveL = new SpectrumToWave();
	
	private final WaveToSpectrum wave2spectrumP = new WaveToSpectrum();
	
	private final PeakPeek peakPeek = new PeakPeek();
	
	private final SpectrumToWave spectrum2waveP = new SpectrumToWave();
	
	private final SpectrumToWave spectrum2waveR = new SpectrumToWave();
	
	private final BlockSize blockSizeS = new BlockSize();
	
	private final Synchronize syncO = new Synchronize("O");
		
	private final Mixer mixerO = new Mixer();
	
	private final Synchronize syncV = new Synchronize("V");
	
	private final Mixer mixerV = new Mixer();
	
	private final WaveToSpectrum wave2spectrumO = new WaveToSpectrum();
	
	private final PitchShiftOcean pitchShiftO = new PitchShiftOcean();
		
	private final SpectrumToWave spectrum2waveO = new SpectrumToWave();

	private final WaveToSpectrum wave2spectrumV = new WaveToSpectrum();
	
	private final PitchShiftOcean pitchShiftV = new PitchShiftOcean();
	
	private final SpectrumToWave spectrum2waveV = new SpectrumToWave();
	
	/**
	 * Both shifted paths end in an AutoBlockSize, whereas blockSizeS gets a fixed 2048 block.
	 */
	private final BlockSize blockSizeO = new AutoBlockSize();
	
	private final BlockSize blockSizeV = new AutoBlockSize();
	
	private final Mixer mixer = new Mixer();
	
	/**
	 * Both createInternalConnections and getParts pass this array to the base class, so any new
	 * internal part has to be listed here as well.
	 */
	private final BounceletBase[] parts = {
            input, 
            lowpass,
            sub, 
            mul2, 
            mixerV, 
            syncR, 
            ratio,
			wave2spectrumB, 
			beatx, 
			spectrum2waveS,
			spectrum2waveL,
			wave2spectrumP,
            peakPeek,
            spectrum2waveP,
            spectrum2waveR,
            blockSizeS,
            syncO,
            mixerO,
            wave2spectrumO,
            pitchShiftO,
            spectrum2waveO,
            wave2spectrumV,
            pitchShiftV,
            spectrum2waveV,
            syncV,
            blockSizeO,
            blockSizeV,
            mixer
    };
	
	public PitchShiftNano() {
		super("audio.effect.fourier.pitch.pitchshift-nano", "Change the pitch without affecting the speed");
	}
	
	@Override
	public void createInternalConnections(Connector connector) {
	    // The same ratio output drives both shifters.
	    connector.connect(ratio.outDouble, pitchShiftO.inRatio);
		connector.connect(ratio.outDouble, pitchShiftV.inRatio);
		connector.connect(input.outAudio, sub.inAudio1);
		connector.connect(input.outAudio, lowpass.inAudio);
		connector.connect(lowpass.outAudio, sub.inAudio2);
		connector.connect(sub.outAudio, mul2.inAudio);
		// The doubled output of sub is analyzed with a 128 window before beat extraction.
		connector.connect(mul2.outAudio, wave2spectrumB.inAudio());
		connector.connect(wave2spectrumB.outSpectrum(), beatx.inAudio);		
		connector.connect(beatx.outShort, spectrum2waveS.inSpectrum());
		connector.connect(beatx.outLong, spectrum2waveL.inSpectrum());
		connector.connect(spectrum2waveS.outAudio(), blockSizeS.inAudio);
        connector.connect(blockSizeS.outAudio, syncO.inAudio0);
        // The long beat component is resynthesized and then analyzed again with an 8192 window for
        // PeakPeek, whose melody and noise outputs feed separate paths.
        connector.connect(spectrum2waveL.outAudio(), wave2spectrumP.inAudio());
        connector.connect(wave2spectrumP.outSpectrum(), peakPeek.inAudio);		
		connector.connect(peakPeek.outMelody, spectrum2waveP.inSpectrum());
		connector.connect(peakPeek.outNoise, spectrum2waveR.inSpectrum());
		connector.connect(syncO.outAudio0, mixerO.inAudio0);
        // The noise audio joins the short component in the O path. Both are resynthesized with
        // 2048 blocks, blockSizeS and spectrum2waveR, before meeting at syncO.
        connector.connect(spectrum2waveR.outAudio(), syncO.inAudio1);
        connector.connect(syncO.outAudio1, mixerO.inAudio1);
        connector.connect(mixerO.outAudio, wave2spectrumO.inAudio());
        connector.connect(wave2spectrumO.outSpectrum(), pitchShiftO.inSpectrum);
        connector.connect(pitchShiftO.outSpectrum, spectrum2waveO.inSpectrum());
        connector.connect(spectrum2waveO.outAudio(), blockSizeO.inAudio);
        connector.connect(spectrum2waveP.outAudio(), syncV.inAudio0);
        connector.connect(syncV.outAudio0, mixerV.inAudio0);
		// The lowpass output feeds syncV as well as sub, so the low band is shifted together with
		// the melody in the V path.
		connector.connect(lowpass.outAudio, syncV.inAudio1);
        connector.connect(syncV.outAudio1, mixerV.inAudio1);
		connector.connect(mixerV.outAudio, wave2spectrumV.inAudio());
		connector.connect(wave2spectrumV.outSpectrum(), pitchShiftV.inSpectrum);
		connector.connect(pitchShiftV.outSpectrum, spectrum2waveV.inSpectrum());
		connector.connect(spectrum2waveV.outAudio(), blockSizeV.inAudio);
		// The two shifted paths meet at syncR, and the final mixer sums them as the macro's only
		// output.
		connector.connect(blockSizeO.outAudio, syncR.inAudio0);
		connector.connect(blockSizeV.outAudio, syncR.inAudio1);
		connector.connect(syncR.outAudio0, mixer.inAudio0);
        connector.connect(syncR.outAudio1, mixer.inAudio1);
		
		// The lowpass is a strength-4 Butterworth at 300 Hz, and mul2 doubles the output of sub.
		lowpass.inStrength.write(4);
		lowpass.inType.write(FilterType.Butterworth);
		lowpass.inFrequency.write(300.0);
		mul2.inVolume.write(2.0);
		beatx.inStereoMode.write(BeatExtract.StereoMode.MixedLock);
		wave2spectrumB.inWindowSize().write(PowerOf2.p128);
        wave2spectrumP.inWindowSize().write(PowerOf2.p8192);
        blockSizeS.inBlockSize.write(PowerOf2.p2048);
        spectrum2waveR.inBlockSize().write(PowerOf2.p2048);
        // The O path uses a 512 window plus 8-fold zero padding in its shifter, while the V path
        // uses a 4096 window.
        wave2spectrumO.inWindowSize().write(PowerOf2.p512);
        wave2spectrumV.inWindowSize().write(PowerOf2.p4096);
		peakPeek.inAmount.write(30);
		peakPeek.inHighBias.write(2.0);
		pitchShiftO.inZeroPadding.write(PowerOf2.p8);
		// All three mixers sum without normalization, so each path adds at its own level.
		mixerO.inNormalized.write(false);
		mixerV.inNormalized.write(false);
		mixer.inNormalized.write(false);
		
		super.createDeepInternalConnections(connector, parts);
	}
	
	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		// The macro exposes the raw audio input and the ratio as its inputs, and only the final
		// mixer output as its output.
		return new InputPort<?>[]{input.inAudio, ratio.inDouble};
	}
	
	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort<?>[]{mixer.outAudio};
	}
	
	@Override
	public BounceletBase[] getParts() {
		return super.getDeepParts(parts);
	}

}
