/*
 * Holds progress state behind the instance monitor, since every method is synchronized. A worker
 * reports through setProgress or setNoAbortProgress; both loop on ThreadUtils.wait(this) while
 * waiting is set and the monitor is not stopped, and setWaiting and stop call notifyAll to wake
 * them. Once stopped, each setProgress call throws OperationAbortedException(false), while
 * setNoAbortProgress only records the values. Other threads read the latest state through the
 * getters.
 */
package org.welrano.common.utils;

import org.welrano.common.thread.ThreadUtils;

public class ProgressMonitorBean implements IProgressMonitor {
    
    /** - fields - */
    
    private int currentStep;
    
    private int totalSteps;
    
    private String text;
    
    private  Object [] textArgs;
    
    private boolean stoppable;
    
    private boolean cancellable;
    
    /**
     * True when the last report came through setProgress, which can throw on stop, and false after
     * setNoAbortProgress.
     */
    private boolean abortable;
    
    private double currentProgress;
    
    private double totalProgress;
    
    private boolean waiting;
    
    /**
     * Once set, nothing in this class clears it, because reset is empty.
     */
    private boolean stopped;

    /** - public methods - */
    
    public synchronized void setStep(int currentStep, int totalSteps) {
        this.currentStep = currentStep;
        this.totalSteps = totalSteps;
    }
    
    public synchronized void setText(String text, Object ... textArgs) {
        this.text = text;
        this.textArgs = textArgs;
    }
    
    public synchronized void setAbortable(boolean stoppable, boolean cancellable) {
        this.stoppable = stoppable;
        this.cancellable = cancellable;
    }
    
    public synchronized void setProgress(double currentProgress, double totalProgress) throws OperationAbortedException {
        while (waiting && !stopped) ThreadUtils.wait(this);
        this.currentProgress = currentProgress;
        this.totalProgress = totalProgress;
        abortable = true;
        // The values are stored before the check, so the final progress is still recorded when the
        // stop is reported.
        if (stopped) throw new OperationAbortedException(false);
    }
    
    public synchronized void setNoAbortProgress(double currentProgress, double totalProgress) {
        while (waiting && !stopped) ThreadUtils.wait(this);
        this.currentProgress = currentProgress;
        this.totalProgress = totalProgress;
        abortable = false;
    }
    
    public synchronized void setWaiting(boolean waiting) {
        this.waiting = waiting;
        // Wakes blocked reporters so that clearing the flag lets them go on; setting it makes the
        // next reports block.
        notifyAll();
    }
    
    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }
    
    public synchronized void reset() {
        //TODO define reset
    }
    
    public synchronized void dispose() {
        //TODO define dispose
    }
    
    /** - getters - */

    public synchronized int getCurrentStep() {
        return currentStep;
    }

    public synchronized int getTotalSteps() {
        return totalSteps;
    }

    public synchronized String getText() {
        return text;
    }

    public synchronized Object[] getTextArgs() {
        return textArgs;
    }

    public synchronized boolean isStoppable() {
        return stoppable;
    }

    public synchronized boolean isCancellable() {
        return cancellable;
    }

    public synchronized boolean isAbortable() {
        return abortable;
    }

    public synchronized double getCurrentProgress() {
        return currentProgress;
    }

    public synchronized double getTotalProgress() {
        return totalProgress;
    }

    public synchronized boolean isWaiting() {
        return waiting;
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

}
