/*
 * Checked exception that ends an operation early; ProgressMonitorBean passes false when its
 * monitor has been stopped.
 */
package org.welrano.common.utils;

public class OperationAbortedException extends Exception {
    
    /** - fields - */
    private final boolean cancel;
    
    /** - constructors - */
    public OperationAbortedException(boolean cancel) {
        this.cancel = cancel;
    }
    
    /** - public methods - */
    public boolean isCancel() {
        return cancel;
    }
    
}
