/*
 * Builds a single registry of bouncelet instances, keyed by name, the first time one is requested,
 * and then hands it out read-only. getBouncelets checks whether the map field is still null. If it
 * is, getBouncelets runs registerBouncelets, which creates a fresh HashMap, fills it through a
 * long series of registerBouncelet and registerFourier calls, and finally replaces the field with
 * an unmodifiable view. registerBouncelet stores a default-constructed instance under the name
 * that instance reports. registerFourier wraps such an instance in an IncarnatedBouncelet,
 * configured with a skill type, a block size, two window types and an overlap factor, and stores
 * the wrapper under the wrapper's own name. Both helpers turn away a name that is already present
 * and print any failure instead of stopping the build, so one failing class only leaves its own
 * entry out.
 */
package org.welrano.decklight.bouncelets;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.analysis.BPMCalc;
import org.welrano.decklight.bouncelets.audio.analysis.BandLevel;
import org.welrano.decklight.bouncelets.audio.analysis.Beat;
import org.welrano.decklight.bouncelets.audio.analysis.Formants;
import org.welrano.decklight.bouncelets.audio.analysis.Level;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.channels.MergeChannels;
import org.welrano.decklight.bouncelets.audio.convert.channels.QuadToStereo;
import org.welrano.decklight.bouncelets.audio.convert.channels.SplitChannels;
import org.welrano.decklight.bouncelets.audio.convert.channels.StereoToQuad;
import org.welrano.decklight.bouncelets.audio.convert.channels.ToMono;
import org.welrano.decklight.bouncelets.audio.convert.channels.ToMulti;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToFrequencies;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToFrequencies;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToWindows;
import org.welrano.decklight.bouncelets.audio.convert.format.WindowsToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.BackSTFT;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.BackwardFFT;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.ForwSTFT;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.ForwardFFT;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.FrequenciesFFT;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.FrequenciesToSpectrum;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.MergeWindows;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.SplitWindows;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.WaveToSharp;
import org.welrano.decklight.bouncelets.audio.effect.base.AddWaves;
import org.welrano.decklight.bouncelets.audio.effect.base.AutoGain;
import org.welrano.decklight.bouncelets.audio.effect.base.DCBlock;
import org.welrano.decklight.bouncelets.audio.effect.base.Gain;
import org.welrano.decklight.bouncelets.audio.effect.base.MulWaves;
import org.welrano.decklight.bouncelets.audio.effect.base.Skull;
import org.welrano.decklight.bouncelets.audio.effect.base.SubWaves;
import org.welrano.decklight.bouncelets.audio.effect.base.Swap;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude.AmplitudeSplitter;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude.Compand;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude.Monster;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude.SinNoise;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude.SinNoise2;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude.SinNoise3;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude.Turbo;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.channels.Stereo2Mono;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.Comb;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.CrossSynth;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.Equalizer2;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.Filter;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.FirEqualizer;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.Melody;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.PeakPeek;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.Rotate;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.STNEqualizer;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.Scrape;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.Shaper;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.ShitExtract;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.SpectralSlope;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.TranxBase;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.harmony.FOEEqualizer;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.harmony.PitchCompander;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.noise.BlindNoiseRemoval;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.noise.NoiseFilter;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.noise.NoiseReducer;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.noise.ProfiledNoiseRemoval;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.ChipMunk;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.Counterpoint;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.FrequencyShift;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.Harmonizer;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.NoteScale;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchMirror;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchScrew;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftLegacy;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftNano;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftOcean;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftOctave;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftTwin;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftVocoder;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftVoice;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.Thor;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.charmed.PitchShiftP3;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.rainbow.PitchShiftRainbow;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.shape.ShapeDelay;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.shape.ShapeInvert;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.shape.ShapeMorph;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.shape.ShapeShifter;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.shape.ShapeSmooth;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.BeatBox;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.BeatExtract;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.CurvedDelay;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.EdgeExtract;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.Forker;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.Onyx;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.RhythmExtract;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.Smooth;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.Abraxas;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.Cross;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.Distance;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.Helicopter;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.PhaseVocoder;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.Robotizer;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.Shake;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.SpectralDepriever;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.Vocoder;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.Whisper;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.XGhostDance;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.XRiver;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.XSnow;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.XThunder;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.Zombify;
import org.welrano.decklight.bouncelets.audio.effect.wave.amplitude.InterFrequencyModulation;
import org.welrano.decklight.bouncelets.audio.effect.wave.amplitude.NoiseGate;
import org.welrano.decklight.bouncelets.audio.effect.wave.amplitude.Saturate;
import org.welrano.decklight.bouncelets.audio.effect.wave.echo.CenterEcho;
import org.welrano.decklight.bouncelets.audio.effect.wave.echo.ClimbEcho;
import org.welrano.decklight.bouncelets.audio.effect.wave.echo.Echo;
import org.welrano.decklight.bouncelets.audio.effect.wave.echo.SideEcho;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.BandpassFilter;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.DjEqualizer;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.Equalizer;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.HighFilter;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.HighpassFilter;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.Hilbert;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.JumboEqualizer;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.LowpassFilter;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.Sledgehammer;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.flow.BandMerger;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.flow.BandSplitter;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.flow.DjSplitter;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Detune;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Detune2;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Miserablize;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Octaver;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.PitchShiftRollers;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Resample;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.RingModulation;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.SpectralInvert;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.WeaverDetune;
import org.welrano.decklight.bouncelets.audio.effect.wave.stereo.Balance;
import org.welrano.decklight.bouncelets.audio.effect.wave.stereo.Pan;
import org.welrano.decklight.bouncelets.audio.effect.wave.stereo.Screw;
import org.welrano.decklight.bouncelets.audio.effect.wave.stereo.StereoExpand;
import org.welrano.decklight.bouncelets.audio.effect.wave.stereo.SubChannels;
import org.welrano.decklight.bouncelets.audio.effect.wave.time.Delay;
import org.welrano.decklight.bouncelets.audio.effect.wave.time.Flanger;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.audio.flow.SpectrumPipe;
import org.welrano.decklight.bouncelets.audio.flow.Synchronize;
import org.welrano.decklight.bouncelets.audio.flow.WavePipe;
import org.welrano.decklight.bouncelets.audio.line.AudioIn;
import org.welrano.decklight.bouncelets.audio.line.AudioOut;
import org.welrano.decklight.bouncelets.audio.line.BlackHole;
import org.welrano.decklight.bouncelets.audio.line.FileReader;
import org.welrano.decklight.bouncelets.audio.line.FileWriter;
import org.welrano.decklight.bouncelets.audio.line.Silence;
import org.welrano.decklight.bouncelets.audio.synth.wave.Pepper;
import org.welrano.decklight.bouncelets.audio.synth.wave.Pluck;
import org.welrano.decklight.bouncelets.audio.synth.wave.Saw;
import org.welrano.decklight.bouncelets.audio.synth.wave.Sine;
import org.welrano.decklight.bouncelets.audio.synth.wave.Square;
import org.welrano.decklight.bouncelets.audio.synth.wave.Thunder;
import org.welrano.decklight.bouncelets.audio.synth.wave.Triangle;
import org.welrano.decklight.bouncelets.audio.synth.wave.WhiteNoise;
import org.welrano.decklight.bouncelets.audio.synth.wave.Wind;
import org.welrano.decklight.bouncelets.music.Instrument;
import org.welrano.decklight.bouncelets.music.PlayTone;
import org.welrano.decklight.bouncelets.music.amplitude.Enveloppe;
import org.welrano.decklight.bouncelets.music.amplitude.Tremolo;
import org.welrano.decklight.bouncelets.music.effect.Amplify;
import org.welrano.decklight.bouncelets.music.effect.AmplitudeModulation;
import org.welrano.decklight.bouncelets.music.effect.Cache;
import org.welrano.decklight.bouncelets.music.effect.Chord;
import org.welrano.decklight.bouncelets.music.effect.Cosmos;
import org.welrano.decklight.bouncelets.music.effect.FractionRate;
import org.welrano.decklight.bouncelets.music.effect.FrequencyModulation;
import org.welrano.decklight.bouncelets.music.effect.GongOfFour;
import org.welrano.decklight.bouncelets.music.effect.Harmony;
import org.welrano.decklight.bouncelets.music.effect.Normalize;
import org.welrano.decklight.bouncelets.music.effect.PhaseShift;
import org.welrano.decklight.bouncelets.music.effect.Rate;
import org.welrano.decklight.bouncelets.music.effect.Skew;
import org.welrano.decklight.bouncelets.music.frequency.Vibrato;
import org.welrano.decklight.bouncelets.music.tone.Synth;
import org.welrano.decklight.bouncelets.signal.Abs;
import org.welrano.decklight.bouncelets.signal.Add;
import org.welrano.decklight.bouncelets.signal.DbToLevel;
import org.welrano.decklight.bouncelets.signal.Div;
import org.welrano.decklight.bouncelets.signal.IfNegative;
import org.welrano.decklight.bouncelets.signal.IntToReal;
import org.welrano.decklight.bouncelets.signal.LevelToDb;
import org.welrano.decklight.bouncelets.signal.Max;
import org.welrano.decklight.bouncelets.signal.Min;
import org.welrano.decklight.bouncelets.signal.Mul;
import org.welrano.decklight.bouncelets.signal.PowerOf2Div;
import org.welrano.decklight.bouncelets.signal.RealToInt;
import org.welrano.decklight.bouncelets.signal.Sub;
import org.welrano.decklight.bouncelets.signal.values.PowerOfTwo;
import org.welrano.decklight.bouncelets.signal.values.WindowType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.IncarnatedBouncelet;

/**
 * Nothing here is static, so each BounceletLibrary object builds and keeps its own map on its
 * first getBouncelets call, and holds one stored object per registered name for as long as it
 * lives.
 */
public class BounceletLibrary {
    /**
     * Null until the first getBouncelets call. While registerBouncelets runs, it is a mutable
     * HashMap that both helpers write into directly. Afterwards it refers to an unmodifiable view
     * of that map, keyed by each stored object's getName result.
     */
    private Map<String, BounceletBase> bouncelets;

    
    
/**
 * Must run only while the field is null, which getBouncelets ensures. The helpers put straight
 * into the field, so the fresh map has to exist before the first register call, and the read-only
 * wrap has to come after the last one. Call order matters only when two entries report the same
 * name, because the first one stays. A HashMap keeps no insertion order, so code that iterates the
 * result sees none of the grouping used below.
 */
private void registerBouncelets() {
      
	// A new map on every run, so running again would throw away earlier entries rather than add to
	// them. The field stays writable here because the unmodifiable wrap happens only at the very
	// end of this method.
	bouncelets = new HashMap<>();
	
	// Classes from the signal package. Each is created through its no-argument constructor and
	// stored under whatever name its getName returns.
	registerBouncelet(Add.class);
	registerBouncelet(Sub.class);
	registerBouncelet(Mul.class);
	registerBouncelet(Div.class);
	// Written in full even though these same types are imported. Both spellings refer to the same
	// class, so the registered entry does not change.
	registerBouncelet(org.welrano.decklight.bouncelets.signal.RealToInt.class);
	registerBouncelet(org.welrano.decklight.bouncelets.signal.IntToReal.class);
	registerBouncelet(org.welrano.decklight.bouncelets.signal.DbToLevel.class);
	registerBouncelet(org.welrano.decklight.bouncelets.signal.LevelToDb.class);
	registerBouncelet(Abs.class);
	registerBouncelet(Min.class);
	registerBouncelet(Max.class);
	registerBouncelet(IfNegative.class);
	registerBouncelet(PowerOf2Div.class);
	
	// These three must be spelled out because the simple names Boolean, Double and Integer would
	// resolve to the java.lang types, which are not bouncelets.
	registerBouncelet(org.welrano.decklight.bouncelets.signal.values.Boolean.class);
	registerBouncelet(org.welrano.decklight.bouncelets.signal.values.Double.class);
	registerBouncelet(org.welrano.decklight.bouncelets.signal.values.Integer.class);
	registerBouncelet(PowerOfTwo.class);
	// WindowType here is the imported signal.values class. The audio.base WindowType used as a
	// window argument in the registerFourier calls below is a different type, and it is written
	// with its full name everywhere it appears.
	registerBouncelet(WindowType.class);
	registerBouncelet(AudioConfig.class);
	
	// Classes from the audio.line package, registered by their imported simple names.
	registerBouncelet(AudioIn.class);
	registerBouncelet(AudioOut.class);
	registerBouncelet(FileReader.class);
	registerBouncelet(FileWriter.class);
	registerBouncelet(Silence.class);
	registerBouncelet(BlackHole.class);
	
	// Classes from the audio.analysis package.
	registerBouncelet(Level.class);
	registerBouncelet(Formants.class);
	registerBouncelet(Beat.class);
	registerBouncelet(BandLevel.class);
	registerBouncelet(BPMCalc.class);

	// Classes from audio.convert.channels. The StereoToQuad in this group is that package's class;
	// a spectrum.channels class with the same simple name is registered further down.
	registerBouncelet(ToMono.class);
	registerBouncelet(ToMulti.class);
	registerBouncelet(SplitChannels.class);
	registerBouncelet(MergeChannels.class);
	registerBouncelet(StereoToQuad.class);
	registerBouncelet(QuadToStereo.class);

	// Classes from audio.convert.format and its asharp and advanced subpackages, mostly registered
	// as pairs that differ only by direction in their names.
	registerBouncelet(WaveToSpectrum.class);
	registerBouncelet(SpectrumToWave.class);
	
	registerBouncelet(WaveToSharp.class);
	registerBouncelet(SharpToWave.class);
	
	registerBouncelet(WaveToFrequencies.class);
	registerBouncelet(SpectrumToFrequencies.class);
	
	registerBouncelet(BlockSize.class);
	registerBouncelet(WaveToWindows.class);
	registerBouncelet(WindowsToWave.class);
	
	registerBouncelet(ForwardFFT.class);
	registerBouncelet(BackwardFFT.class);

	registerBouncelet(SplitWindows.class);
	registerBouncelet(MergeWindows.class);
	
	registerBouncelet(ForwSTFT.class);
	registerBouncelet(BackSTFT.class);

	registerBouncelet(FrequenciesFFT.class);
	registerBouncelet(FrequenciesToSpectrum.class);
	
	// Classes from audio.effect.base.
	registerBouncelet(Gain.class);
	registerBouncelet(Volume.class);
	registerBouncelet(DCBlock.class);
	registerBouncelet(AutoGain.class);
	registerBouncelet(Skull.class);
	registerBouncelet(AddWaves.class);
	registerBouncelet(SubWaves.class);
	registerBouncelet(MulWaves.class);
	registerBouncelet(Swap.class);


	// Classes from wave.amplitude. The Saturate and NoiseGate here are the imported classes. Their
	// namesakes in music.effect and spectrum.noise are registered later under full names, and each
	// pair must report different names, or the later one is refused.
	registerBouncelet(Saturate.class);
	registerBouncelet(InterFrequencyModulation.class);
	registerBouncelet(NoiseGate.class);


	// Classes from wave.stereo.
	registerBouncelet(SubChannels.class);
	registerBouncelet(StereoExpand.class);
	registerBouncelet(Balance.class);
	registerBouncelet(Pan.class);
	registerBouncelet(Screw.class);


	// Classes from wave.pitch. This Detune is the imported wave.pitch class. The spectrum.pitch
	// Detune registered later is a separate class, so the two must return different names or the
	// second is refused by the duplicate check.
	registerBouncelet(Resample.class);
	registerBouncelet(Detune.class);
	registerBouncelet(Detune2.class);
	registerBouncelet(WeaverDetune.class);
	registerBouncelet(RingModulation.class);
	registerBouncelet(PitchShiftRollers.class);
	registerBouncelet(Octaver.class);
	registerBouncelet(Miserablize.class);
	registerBouncelet(SpectralInvert.class);


	// Classes from wave.filter and wave.filter.flow. HighFilter and Hilbert here are the
	// wave.filter classes. Their spectrum.filter namesakes appear later under full names, and the
	// same rule about distinct names applies to them.
	registerBouncelet(HighFilter.class);
	registerBouncelet(LowpassFilter.class);
	registerBouncelet(HighpassFilter.class);
	registerBouncelet(BandpassFilter.class);
	registerBouncelet(Equalizer.class);
	registerBouncelet(DjEqualizer.class);
	registerBouncelet(Sledgehammer.class);
	registerBouncelet(JumboEqualizer.class);
	registerBouncelet(DjSplitter.class);
	registerBouncelet(BandSplitter.class);
	registerBouncelet(BandMerger.class);
	registerBouncelet(Hilbert.class);


	// Classes from the wave.echo and wave.time packages.
	registerBouncelet(CenterEcho.class);
	registerBouncelet(SideEcho.class);
	registerBouncelet(ClimbEcho.class);
	registerBouncelet(Echo.class);
	registerBouncelet(Delay.class);
	registerBouncelet(Flanger.class);


	// Classes from audio.flow.
	registerBouncelet(Mixer.class);
	registerBouncelet(Synchronize.class);


	registerBouncelet(WavePipe.class);
	registerBouncelet(SpectrumPipe.class);

	
	// The first, plain registration of the spectrum amplitude classes. Most of them are registered
	// again below through registerFourier, so each wrapped entry must end up under a different
	// name from the bare one, or the wrapped entry is the one turned away.
	registerBouncelet(AmplitudeSplitter.class);
	registerBouncelet(Monster.class);
	registerBouncelet(Compand.class);
	registerBouncelet(Turbo.class);
	registerBouncelet(SinNoise.class);
	registerBouncelet(SinNoise2.class);
	registerBouncelet(SinNoise3.class);

	// Every line in this group names a spectrum.pitch class, some written in full even where an
	// import exists. The full name is required for Detune, because the simple name Detune is bound
	// by import to the wave.pitch class registered above.
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftOcean.class);
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftLegacy.class);
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftOctave.class);
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftVocoder.class);
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchScrew.class);
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchMirror.class);
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.Harmonizer.class);
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.NoteScale.class);
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.FrequencyShift.class);
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.Detune.class);
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.Thor.class);
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.charmed.PitchShiftP3.class);
	// PitchShiftRainbow comes from the rainbow subpackage and is registered by its imported simple
	// name. The charmed PitchShiftP3 just above is written in full instead.
	registerBouncelet(PitchShiftRainbow.class);
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.ChipMunk.class);
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftVoice.class);
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftTwin.class);
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftNano.class);
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.Counterpoint.class);

	// Classes from the spectrum harmony and filter packages. Most of them get a wrapped second
	// registration below.
	registerBouncelet(FOEEqualizer.class);
	registerBouncelet(PitchCompander.class);
	registerBouncelet(Equalizer2.class);
	registerBouncelet(FirEqualizer.class);
	registerBouncelet(Comb.class);
	registerBouncelet(SpectralSlope.class);
	// The spectrum.filter HighFilter, which needs its full name because the simple name is bound
	// to the wave.filter import.
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.HighFilter.class);
	registerBouncelet(Shaper.class);
	registerBouncelet(Filter.class);
	registerBouncelet(CrossSynth.class);
	registerBouncelet(Rotate.class);
	registerBouncelet(Scrape.class);
	registerBouncelet(PeakPeek.class);
	registerBouncelet(Melody.class);
	// The spectrum.filter Hilbert, also written in full for the same reason as HighFilter.
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.Hilbert.class);
	registerBouncelet(ShitExtract.class);
	registerBouncelet(STNEqualizer.class);
	registerBouncelet(TranxBase.class);
	
	
	// Classes from the spectrum.shape package. None of them appears in the registerFourier block,
	// so only the bare instances are stored.
	registerBouncelet(ShapeShifter.class);
	registerBouncelet(ShapeMorph.class);
	registerBouncelet(ShapeInvert.class);
	registerBouncelet(ShapeSmooth.class);
	registerBouncelet(ShapeDelay.class);

	
	
	// Classes from the spectrum.tone package. Every one in this group except PhaseVocoder is also
	// wrapped further down.
	registerBouncelet(Cross.class);
	registerBouncelet(Vocoder.class);
	registerBouncelet(Shake.class);
	registerBouncelet(Distance.class);
	registerBouncelet(Whisper.class);
	registerBouncelet(Robotizer.class);
	registerBouncelet(Abraxas.class);
	registerBouncelet(Helicopter.class);
	registerBouncelet(SpectralDepriever.class);


	registerBouncelet(XSnow.class);
	registerBouncelet(XThunder.class);
	registerBouncelet(XRiver.class);
	registerBouncelet(XGhostDance.class);
	registerBouncelet(Zombify.class);


	registerBouncelet(PhaseVocoder.class);


	// Classes from the spectrum.time package.
	registerBouncelet(BeatExtract.class);
	registerBouncelet(EdgeExtract.class);
	registerBouncelet(BeatBox.class);
	registerBouncelet(RhythmExtract.class);

	
	registerBouncelet(Smooth.class);

	registerBouncelet(CurvedDelay.class);

	registerBouncelet(Onyx.class);

	registerBouncelet(Forker.class);

	// This StereoToQuad is the spectrum.channels class. The imported simple name refers to the
	// audio.convert.channels class registered earlier, so this one has to be written in full.
	registerBouncelet(Stereo2Mono.class);
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.channels.StereoToQuad.class);
	
	
	// The spectrum.noise NoiseGate, written in full because the simple name NoiseGate is the
	// wave.amplitude import.
	registerBouncelet(org.welrano.decklight.bouncelets.audio.effect.spectrum.noise.NoiseGate.class);
	registerBouncelet(NoiseReducer.class);
	registerBouncelet(NoiseFilter.class);
	registerBouncelet(BlindNoiseRemoval.class);
	registerBouncelet(ProfiledNoiseRemoval.class);
	
	
	
	//#################################################################################################
	// Incarnated bouncelets
	//#################################################################################################
	
	registerFourier(AmplitudeSplitter.class, SkillType.ADVANCED, PowerOf2.p512);
	// Each class in this block was already registered plainly above and is now built again and
	// wrapped. For example, Monster gets SIMPLIFIED and a block size of p1024, and the
	// three-argument overload adds Hann, Hann and an overlap factor of p4.
	registerFourier(Monster.class, SkillType.SIMPLIFIED, PowerOf2.p1024);
	// No block size is given, so the two-argument overload supplies p2048, and the three-argument
	// overload then adds Hann, Hann and p4.
	registerFourier(Compand.class, SkillType.SIMPLIFIED);
	registerFourier(Turbo.class, SkillType.SIMPLIFIED, PowerOf2.p512);

	// The spectrum.pitch classes are written in full again. Every one given a block size here uses
	// p512 or larger, except Counterpoint at p128, and Thor takes the p2048 default.
	registerFourier(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftOcean.class, SkillType.SIMPLIFIED, PowerOf2.p2048);
	registerFourier(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftLegacy.class, SkillType.ADVANCED, PowerOf2.p4096);
	// Overrides every default: a block size of p4096, a Hann pre window, a HannShrink16 post
	// window, and an overlap factor of p32 instead of p4.
	registerFourier(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftOctave.class, SkillType.SIMPLIFIED, 
		PowerOf2.p4096, org.welrano.decklight.bouncelets.audio.base.WindowType.Hann, org.welrano.decklight.bouncelets.audio.base.WindowType.HannShrink16, PowerOf2.p32);
	registerFourier(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftVocoder.class, SkillType.SIMPLIFIED, PowerOf2.p4096);
	registerFourier(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchScrew.class, SkillType.NORMAL, PowerOf2.p4096);
	registerFourier(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchMirror.class, SkillType.ADVANCED, PowerOf2.p4096);
	registerFourier(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.Harmonizer.class, SkillType.SIMPLIFIED, PowerOf2.p4096);
	registerFourier(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.NoteScale.class, SkillType.NORMAL, PowerOf2.p4096);
	registerFourier(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.ChipMunk.class, SkillType.SIMPLIFIED, PowerOf2.p2048);
	registerFourier(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.FrequencyShift.class, SkillType.SIMPLIFIED, PowerOf2.p512);
	registerFourier(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.Detune.class, SkillType.ADVANCED, PowerOf2.p512);
	// Only the skill type is given, so Thor ends up with p2048, Hann, Hann and p4.
	registerFourier(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.Thor.class, SkillType.SIMPLIFIED);
	registerFourier(org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.Counterpoint.class, SkillType.SIMPLIFIED, PowerOf2.p128);
	
	// One of several calls in this block that pass p8192, the largest block size used in this
	// file.
	registerFourier(FOEEqualizer.class, SkillType.SIMPLIFIED, 
		PowerOf2.p8192);
	registerFourier(Equalizer2.class, SkillType.ADVANCED, 
		PowerOf2.p512);
	// Comb takes the full default chain: p2048, Hann, Hann and p4.
	registerFourier(Comb.class, SkillType.SIMPLIFIED);
	registerFourier(SpectralSlope.class, SkillType.SIMPLIFIED, 
		PowerOf2.p512);
	// Written in full so the wrapper targets the spectrum.filter HighFilter, matching its plain
	// registration above rather than the wave.filter class.
	registerFourier(org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.HighFilter.class, 
		SkillType.ADVANCED, PowerOf2.p512);
	// Shaper, Filter, CrossSynth and Rotate all pass ADVANCED with no block size, so each gets
	// p2048 and the Hann, Hann, p4 defaults.
	registerFourier(Shaper.class, SkillType.ADVANCED);
	registerFourier(Filter.class, SkillType.ADVANCED);
	registerFourier(CrossSynth.class, SkillType.ADVANCED);
	registerFourier(Rotate.class, SkillType.ADVANCED);
	registerFourier(Scrape.class, SkillType.SIMPLIFIED, PowerOf2.p4096);
	registerFourier(PeakPeek.class, SkillType.SIMPLIFIED, PowerOf2.p8192);
	registerFourier(Melody.class, SkillType.SIMPLIFIED, PowerOf2.p8192);

	// ShitExtract is wrapped with SIMPLIFIED and a block size of p2048.
	registerFourier(ShitExtract.class, SkillType.SIMPLIFIED, PowerOf2.p2048);

	// The three SinNoise variants are wrapped with identical settings: SIMPLIFIED, p8192, Hann,
	// Hann and p4.
	registerFourier(SinNoise.class, SkillType.SIMPLIFIED, 
		PowerOf2.p8192);
	registerFourier(SinNoise2.class, SkillType.SIMPLIFIED, 
		PowerOf2.p8192);
	registerFourier(SinNoise3.class, SkillType.SIMPLIFIED, 
		PowerOf2.p8192);
	
	
	
	// Cross and Vocoder take the default p2048 block, differing only in skill type.
	registerFourier(Cross.class, SkillType.ADVANCED);
	registerFourier(Vocoder.class, SkillType.SIMPLIFIED);
	
	registerFourier(Shake.class, SkillType.ADVANCED, PowerOf2.p512);
	registerFourier(Distance.class, SkillType.SIMPLIFIED, PowerOf2.p2048);
	// Uses a FlatTop pre window and a Hann post window with an overlap factor of p8, where the
	// default is Hann, Hann and p4.
	registerFourier(Whisper.class, SkillType.SIMPLIFIED, PowerOf2.p1024, 
		org.welrano.decklight.bouncelets.audio.base.WindowType.FlatTop, org.welrano.decklight.bouncelets.audio.base.WindowType.Hann, PowerOf2.p8);
	
	registerFourier(Robotizer.class, SkillType.SIMPLIFIED, PowerOf2.p1024);
	registerFourier(Abraxas.class, SkillType.NORMAL);
	// At p32, Helicopter has the smallest block size passed in this method, with the default
	// windows and overlap.
	registerFourier(Helicopter.class, SkillType.SIMPLIFIED, PowerOf2.p32);
	registerFourier(SpectralDepriever.class, SkillType.NORMAL);
	
	// XSnow and XThunder take p2048 by default, while XRiver, XGhostDance and Zombify set their
	// own block sizes.
	registerFourier(XSnow.class, SkillType.SIMPLIFIED);
	registerFourier(XThunder.class, SkillType.SIMPLIFIED);
	registerFourier(XRiver.class, SkillType.SIMPLIFIED, PowerOf2.p1024);
	registerFourier(XGhostDance.class, SkillType.SIMPLIFIED, PowerOf2.p512);
	registerFourier(Zombify.class, SkillType.SIMPLIFIED, PowerOf2.p1024);

	
	// BeatExtract and EdgeExtract share a block size of p128 with the default windows.
	registerFourier(BeatExtract.class, SkillType.SIMPLIFIED, PowerOf2.p128);
	registerFourier(EdgeExtract.class, SkillType.SIMPLIFIED, PowerOf2.p128);
	// Only the pre window differs from the defaults here, Kaiser50 in place of Hann. The post
	// window stays Hann and the overlap stays p4.
	registerFourier(BeatBox.class, SkillType.SIMPLIFIED, PowerOf2.p2048, 
		org.welrano.decklight.bouncelets.audio.base.WindowType.Kaiser50, org.welrano.decklight.bouncelets.audio.base.WindowType.Hann, PowerOf2.p4);
	// The same settings as BeatBox: p2048, Kaiser50, Hann and p4.
	registerFourier(RhythmExtract.class, SkillType.SIMPLIFIED, PowerOf2.p2048, 
		org.welrano.decklight.bouncelets.audio.base.WindowType.Kaiser50, org.welrano.decklight.bouncelets.audio.base.WindowType.Hann, PowerOf2.p4);

	
	registerFourier(Smooth.class, SkillType.SIMPLIFIED, PowerOf2.p1024);
	
	
	// Onyx passes only SIMPLIFIED, so it receives the p2048 default.
	registerFourier(Onyx.class, SkillType.SIMPLIFIED);
	
	
	// Both channel classes are wrapped with ADVANCED. The spectrum.channels StereoToQuad is
	// written in full, as in its plain registration.
	registerFourier(Stereo2Mono.class, SkillType.ADVANCED, PowerOf2.p2048);
	registerFourier(org.welrano.decklight.bouncelets.audio.effect.spectrum.channels.StereoToQuad.class, SkillType.ADVANCED, PowerOf2.p4096);


	// The spectrum.noise NoiseGate, NoiseReducer and NoiseFilter take the default chain. The two
	// removal classes below use NORMAL and p4096.
	registerFourier(org.welrano.decklight.bouncelets.audio.effect.spectrum.noise.NoiseGate.class, SkillType.SIMPLIFIED);
	registerFourier(NoiseReducer.class, SkillType.SIMPLIFIED);
	registerFourier(NoiseFilter.class, SkillType.SIMPLIFIED);
	registerFourier(BlindNoiseRemoval.class, SkillType.NORMAL, PowerOf2.p4096);
	registerFourier(ProfiledNoiseRemoval.class, SkillType.NORMAL, PowerOf2.p4096);

	//#################################################################################################
	// Music 
	//#################################################################################################

	registerBouncelet(Sine.class);
	// Together with Sine just above, these are the synth.wave classes and the music classes
	// imported by simple name. Their plain registration means each stores a bare instance.
	registerBouncelet(Triangle.class);
	registerBouncelet(Saw.class);
	registerBouncelet(Square.class);
	registerBouncelet(WhiteNoise.class);
	registerBouncelet(Wind.class);
	registerBouncelet(Thunder.class);
	registerBouncelet(Pepper.class);
	registerBouncelet(Pluck.class);
	registerBouncelet(Instrument.class);
	registerBouncelet(PlayTone.class);
	
	// The music.tone oscillators must be written in full because their simple names are bound to
	// the synth.wave imports registered just above. The two sets must therefore report different
	// names.
	registerBouncelet(org.welrano.decklight.bouncelets.music.tone.Sine.class);
	registerBouncelet(org.welrano.decklight.bouncelets.music.tone.Triangle.class);
	registerBouncelet(org.welrano.decklight.bouncelets.music.tone.Saw.class);
	registerBouncelet(org.welrano.decklight.bouncelets.music.tone.Square.class);
	registerBouncelet(org.welrano.decklight.bouncelets.music.tone.WhiteNoise.class);
	
	
	// Synth comes from music.tone and, unlike the tone classes above, is imported by its simple
	// name.
	registerBouncelet(Synth.class);

	
	// Classes from music.amplitude and music.frequency.
	registerBouncelet(Enveloppe.class);
	registerBouncelet(Tremolo.class);
	registerBouncelet(Vibrato.class);

	// Classes from music.effect, registered by their imported simple names.
	registerBouncelet(Rate.class);
	registerBouncelet(FractionRate.class);
	registerBouncelet(Harmony.class);
	registerBouncelet(GongOfFour.class);
	registerBouncelet(Chord.class);
	registerBouncelet(Cosmos.class);
	registerBouncelet(Cache.class);

	registerBouncelet(AmplitudeModulation.class);
	registerBouncelet(FrequencyModulation.class);
	
	registerBouncelet(PhaseShift.class);
	// Amplify is imported, so writing it in full only changes the spelling. Saturate must be
	// written in full because the simple name is the wave.amplitude class.
	registerBouncelet(org.welrano.decklight.bouncelets.music.effect.Amplify.class);
	registerBouncelet(org.welrano.decklight.bouncelets.music.effect.Saturate.class);
	registerBouncelet(Skew.class);
	// The last registration. The unmodifiable wrap that follows must stay after every register
	// call, because the helpers write into the field directly.
	registerBouncelet(Normalize.class);


	
	
	//#################################################################################################
	// Finish
	//#################################################################################################
	
	
	bouncelets = Collections.unmodifiableMap(bouncelets);
    }
   

    /**
     * Creates one instance with Class.newInstance, which needs an accessible no-argument
     * constructor. It then asks the instance for its name and stores it. The duplicate check
     * throws inside the try block, so its IllegalStateException goes to the catch below like any
     * construction failure. The message and stack trace are printed to standard error, the earlier
     * entry under that name stays, and registration carries on with the next class.
     */
    private void registerBouncelet(Class<? extends BounceletBase> bounceletType) {
	try {
	    // This one object is what every later getBouncelets caller receives under its name. This
	    // class does not create another instance of the type for the plain entry.
	    BounceletBase b = bounceletType.newInstance();
	    String name = b.getName();
	    
	    // The check has to come before the put, because HashMap.put would otherwise replace the
	    // earlier entry without any notice.
	    if(bouncelets.containsKey(name)){
		throw new IllegalStateException("HORROR! Duplicate bouncelet name: " + name);
	    }
	    
	    bouncelets.put(name, b);
	}
	catch (Exception ex) {
	    // Reached for constructor exceptions, abstract or inaccessible types, getName failures,
	    // and the duplicate-name exception above. In every case the class is left out of the final
	    // map and the build keeps going.
	    System.err.println("Failed to instanciate: " + bounceletType);
	    ex.printStackTrace();
	}
    }
    
    
    /**
     * The shortest overload fills in a block size of p2048 and delegates. For example,
     * registerFourier(Comb.class, SIMPLIFIED) resolves to p2048, Hann, Hann and p4 after the next
     * overload adds its defaults.
     */
    private void registerFourier(Class<? extends BounceletBase> bounceletType,
	    SkillType skillType) {
	registerFourier(bounceletType, skillType, PowerOf2.p2048);
    }

    /**
     * Supplies the audio.base Hann window as both the pre and post window and p4 as the overlap
     * factor. Every call in this file that passes only a block size ends up with these three
     * values.
     */
    private void registerFourier(Class<? extends BounceletBase> bounceletType,
	    SkillType skillType, PowerOf2 blockSize) {
	registerFourier(bounceletType, skillType, blockSize, 
		org.welrano.decklight.bouncelets.audio.base.WindowType.Hann, 
		org.welrano.decklight.bouncelets.audio.base.WindowType.Hann, PowerOf2.p4);
    }
    
    /**
     * Instantiates the target type and wraps it, so the map holds the IncarnatedBouncelet rather
     * than the bare instance. The key is the wrapper's getName, not the target's. Duplicate
     * checking and the print-and-continue catch work the same way as in registerBouncelet, and the
     * catch also covers an exception thrown while the wrapper itself is being built.
     */
    private void registerFourier(Class<? extends BounceletBase> bounceletType,
	    SkillType skillType, PowerOf2 blockSize, org.welrano.decklight.bouncelets.audio.base.WindowType preWindow, org.welrano.decklight.bouncelets.audio.base.WindowType postWindow, PowerOf2 overlapFactor) {
	try {
	    // A separate instance from the one registerBouncelet stored for the same class, so the
	    // plain entry and the wrapped entry never share an instance.
	    BounceletBase target = bounceletType.newInstance();
	    BounceletBase b = new IncarnatedBouncelet(target, 
		    skillType, blockSize, preWindow, postWindow, overlapFactor);
	    // The name comes from the wrapper, so the skill type and other settings passed in may
	    // influence the key only through IncarnatedBouncelet's own getName.
	    String name = b.getName();
	    
	    if(bouncelets.containsKey(name)){
		throw new IllegalStateException("HORROR! Duplicate bouncelet name: " + name);
	    }
	    
	    bouncelets.put(name, b);
	}
	catch (Exception ex) {
	    System.err.println("Failed to instanciate: " + bounceletType);
	    ex.printStackTrace();
	}
    }
    

    
    /**
     * Builds the registry on the first call and returns the same map object on every later call.
     * The method is synchronized on this library object, so two concurrent first calls cannot both
     * see null and both run registerBouncelets. The returned map refuses changes, so a caller that
     * needs a modifiable set has to copy it.
     */
    public synchronized Map<String, BounceletBase> getBouncelets() {
	// Null means the registry has not been built yet. Once registerBouncelets completes, the field
	// holds the read-only map and this branch is skipped.
	if(bouncelets == null)
	    registerBouncelets();
	
	return bouncelets;
    }
}
