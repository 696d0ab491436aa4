package org.welrano.decklight;

import org.welrano.utils.Severity;

/**
 * Receives the log messages and port values of a Decklight graph.
 */
public interface GraphListener {

	/**
	 * message is already formatted; source is the reporting bouncelet or port, or null for the graph.
	 */
	void logMessage(GraphErrorType errorType, Severity severity, String message, Object source);

	/**
	 * portNum is the index in the bouncelet's input or output port list.
	 */
	void portValueChanged(int bounceletId, int portNum, boolean output, Object value);
}
