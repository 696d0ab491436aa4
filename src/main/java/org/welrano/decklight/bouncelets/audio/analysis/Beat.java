/*
 * Emits a clock tick whenever the input level rises to the tracking ratio above its moving
 * average, provided it stays over a floor and enough time has passed since the last tick. setup
 * converts each input only when it changes: dB to a linear ratio, BPM to a minimum interval, and
 * smoothing seconds to a number of window entries. process pushes every level into the window
 * before comparing.
 */
package org.welrano.decklight.bouncelets.audio.analysis;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.AverageBuffer;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.ClockData;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.OutClock;

public class Beat extends Bouncelet {

    //
    // Inputs and outputs
    //
    public InDouble inLevel = new InDouble("level", "Input signal level curve");
    public InDouble inSmoothing = new InDouble("smoothing", "Reference level smoothing duration [s]", 2.5, 0.0, 20.0);
    public InDouble inThresholdMin = new InDouble("threshold.min", "Minimum tracking threshold level [dB]", -100.0, -100.0, 0.0);
    public InDouble inThresholdTrack = new InDouble("threshold.track", "Beat tracking threshold level [dB]", 6.0, 0.0, 12.0);
    public InDouble inMaxSpeed = new InDouble("maxspeed", "Maximum tracking speed [BPM]", 150.0, 60.0, 600.0);
    public OutClock outClock = new OutClock("clock", "Tracked beats clock");
    //
    // State
    //
    private AverageBuffer window;
    private double thresholdMin;
    private double thresholdTrack;
    private double minDuration;
    private transient double lastTime;
    private transient double lastLevel;

    public Beat() {
        super("audio.analysis.beat", "Beat tracker", true);
        super.setSkillType(SkillType.ADVANCED);
    }

    @Override
    public void cycle() {
        setup();
        process();
    }

    private void setup() {
        if (inSmoothing.isModified()) {
            double duration = inSmoothing.read();
            double cycleRate = getInpRate();
            // The window length is the smoothing duration divided by getInpRate(), truncated. For
            // example 2.5 / 0.01 gives 250 entries. It is kept at least 1 so the average always
            // has a slot.
            int size = (int) (duration / cycleRate);
            if (size <= 0) size = 1;
            // The first change creates the window and later changes resize the same AverageBuffer.
            // process relies on the window existing.
            if (window == null) {
                window = new AverageBuffer(size);
            } else {
                window.setSize(size);
            }
            System.out.println(size);
        }
        if (inThresholdMin.isModified()) {
            thresholdMin = AudioMath.dbToLevel(inThresholdMin.read());
        }
        if (inThresholdTrack.isModified()) {
            thresholdTrack = AudioMath.dbToLevel(inThresholdTrack.read());
        }
        if (inMaxSpeed.isModified()) {
            double maxSpeed = inMaxSpeed.read();
            // BPM -> minimum duration time
            if (maxSpeed < 0.01) maxSpeed = 0.01;
            // For example the default 150 BPM gives 0.4 s, so ticks closer together than that are
            // ignored.
            minDuration = 60.0 / maxSpeed;
        }
    }

    private void process() {
        double level = inLevel.read();
        window.push(level);
        // The average already includes the current level, since it was pushed first.
        double refLevel = window.getAverage();
        // Only update clock outputs on changes
        outClock.setModified(false);

        // Returning here skips the lastLevel update, so the next rise check compares against the
        // last level that was above the floor. outClock has already been marked unmodified.
        if (level < thresholdMin) return; // To prevent being entrained by inaudible sounds
        double curTime = getTime();
        // A beat needs three things: at least minDuration since the previous beat, a level above
        // the previous cycle's level, and a level at least thresholdTrack times the moving
        // average.
        if ((curTime >= (lastTime + minDuration))
                && (level > lastLevel)
                && (level >= refLevel * thresholdTrack)) {
            System.out.println("*** Beating");
            // Speed is beats per second from the last interval, so beats 0.5 s apart give 2.0. On
            // the first beat lastTime is still 0, so the interval is the absolute current time.
            double speed = 1.0 / (curTime - lastTime);
            outClock.write(new ClockData(curTime, speed));
            lastTime = curTime;
        }
        lastLevel = level;
    }
}
