/*
 * Callback to which a long operation reports its step, text and progress. setProgress may throw
 * OperationAbortedException to end the operation; setNoAbortProgress cannot.
 */
package org.welrano.common.utils;

public interface IProgressMonitor {
    
    void setStep(int currentStep, int totalSteps);
    
    void setText(String text, Object ... textArgs);
    
    void setAbortable(boolean stoppable, boolean cancellable);
    
    void setProgress(double currentProgress, double totalProgress) throws OperationAbortedException;

    void setNoAbortProgress(double currentProgress, double totalProgress);
    
    void setWaiting(boolean waiting);
    
    void stop();
    
    void reset();
    
    void dispose();

}
