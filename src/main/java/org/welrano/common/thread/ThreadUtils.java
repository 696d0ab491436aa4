package org.welrano.common.thread;

/**
 * Thread helpers.
 */
public final class ThreadUtils {

	private ThreadUtils() {
	}

	/**
	 * Waits on the monitor, which the caller must hold. An interrupt just ends the wait; the flag is not
	 * set again, because callers wait in a loop and would otherwise spin.
	 */
	public static void wait(Object monitor) {
		try {
			monitor.wait();
		} catch (InterruptedException e) {
			// The caller re-checks its condition.
		}
	}
}
