package org.welrano.decklight.bouncelets.audio.analysis;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.ClockData;
import org.welrano.decklight.ports.InClock;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.OutClock;
import org.welrano.utils.ShaolinBag;

/**
 * Estimates tempo from incoming clock ticks. Each tick adds several candidate beat spacings to a
 * sliding history. The output BPM is the mean of the middle 20% of that history in sorted order,
 * kept between the min and max BPM inputs.
 */
public class BPMCalc extends Bouncelet {

    // Number of previous beat times to remember
    private static final int TIME_HISTORY_SIZE = 4;
    // Number of distances to remember for median calculation
    private static final int DISTANCE_HISTORY_SIZE = 51;
    // Number of measurements to use for average, measured from the middle
    private static final double MEDIAN_PERCENTAGE = 0.2;
    // Input and outputs

    public InClock inClock = new InClock("clock", "Beat clock");
    public InDouble inMinBPM = new InDouble("bpm.min", "Min BPM", 60.0, 30.0, 200.0);
    public InDouble inMaxBPM = new InDouble("bpm.max", "Max BPM", 160.0, 30.0, 200.0);
    public OutClock outBPM = new OutClock("bpm.clock", "Output BPM clock");
    // State
    private double lastTime;
    private double lastTime2;
    private double lastBPM;
    private List<Double> times;
    private Queue<Double> distancesQueue;
    private ShaolinBag<Double> distancesSorted;

    public BPMCalc() {
        super("audio.analysis.bpmcalc", "BPM estimator", true);
        super.setSkillType(SkillType.EXPERT);
    }

    @Override
    public void init() {
        times = new ArrayList<Double>();
        distancesQueue = new LinkedList<Double>();
        distancesSorted = new ShaolinBag<Double>();
    }

    @Override
    public void dispose() {
        // Release references
        times = null;
        distancesQueue = null;
        distancesSorted = null;
    }

    /**
     * Each distance goes into both collections: the queue keeps arrival order for expiry and the
     * bag keeps sorted order for the median. They must hold the same values.
     */
    private void addDistance(Double distance) {
        distancesQueue.offer(distance);
        distancesSorted.add(distance);
    }

    /**
     * Drops the oldest entries until at most 51 remain, removing the same value from the sorted
     * bag.
     */
    private void removeOldDistances() {
        while (distancesQueue.size() > DISTANCE_HISTORY_SIZE) {
            double oldest = distancesQueue.poll();
            distancesSorted.remove(oldest);
        }
    }

    /**
     * Keeps the output steady. The reported BPM changes only when the estimate differs by more
     * than 1.5, and then it snaps to a whole number. From 120, an estimate of 121.2 stays 120 and
     * 122.7 gives 123.
     */
    private double makeLookSexy(double bpm) {
        double diff = (lastBPM < bpm) ? (bpm - lastBPM)
                : (lastBPM - bpm);
        if (diff > 1.5) {
            lastBPM = Math.round(bpm);
        }
        return lastBPM;
    }

    @Override
    public void cycle() {
        // The output is flagged modified only on ticks that write a new estimate.
        outBPM.setModified(false);
        if (inClock.isModified()) {
            inClock.read();
            double curTime = getTime();
            // Add the per-beat distances from the remembered beat times,
            // the oldest one first
            int index = times.size();
            for (double previousTime : times) {
                // The oldest time is divided by the number of stored times and the newest by 1.
                // Ticks at 0, 0.5, 1.0 and 1.5 s, with the current one at 2.0 s, give 0.5 s each.
                double distance = (curTime - previousTime) / index;
                addDistance(distance);
                index--;
            }
            // Both fields start at 0, so these two extra candidates are added only from the third
            // tick on.
            if (lastTime2 > 0) {
                // Missed a beat ?
                double dMiss = (curTime - lastTime) / 2;
                addDistance(dMiss);
                // Maybe two consecutive beats are in the same buffer...
                // let's check
                double dDouble = (curTime - lastTime2);
                addDistance(dDouble);
            }
            times.add(curTime);
            lastTime2 = lastTime;
            lastTime = curTime;
            // Capped after adding, so the next tick sees at most four previous times.
            if (times.size() > TIME_HISTORY_SIZE) {
                times.remove(0);
            }
            removeOldDistances();
            // now, average around the median and let's assume that that's the tempo
            int historySize = distancesSorted.size();
            // 51 distances give 10 middle values at indices 20 to 29. With fewer than 5 distances
            // medianSize is 0, and nothing is written this tick.
            int medianSize = (int) (historySize * MEDIAN_PERCENTAGE);
            // check valid
            if (medianSize > 0 && historySize > 0) {
                int minIndex = (historySize - medianSize) / 2;
                int maxIndex = minIndex + medianSize;
                double averageDistance = 0;
                for (int i = minIndex; i < maxIndex; i++) {
                    averageDistance += distancesSorted.get(i);
                }
                averageDistance /= medianSize;
                // calculate BPM
                double bpm = 60.0 / averageDistance;
                bpm = Math.min(Math.max(bpm, inMinBPM.read()), inMaxBPM.read());
                bpm = makeLookSexy(bpm);
                System.out.println("BPM: " + bpm);
                ClockData clock = new ClockData(curTime, bpm / 60.0);
                outBPM.write(clock);
            }
        }
    }
}
