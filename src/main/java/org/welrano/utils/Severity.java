package org.welrano.utils;

/**
 * Severity of a message a bouncelet reports to the graph, in ascending order.
 */
public enum Severity {
	Debug, Info, Warning, Error, Catastroph
}
