package org.welrano.osc;

/**
 * Thrown by an IOSCHandler to refuse a message; OSCPeer sends the Error constant back to the sender.
 */
public class OSCException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Why a message was refused. */
	public enum Error {
		/** unknown command */
		undefined,
		/** argument of the wrong type */
		mismatch,
		/** too few arguments, or an index out of range */
		missing,
		/** null where a value is needed */
		corrupt,
		/** the operation was rejected or failed */
		failed,
		/** a required argument is nil */
		infeasable
	}

	private final Error error;

	public OSCException(Error error) {
		super(error.name());
		this.error = error;
	}

	public Error getError() {
		return error;
	}
}
