package org.welrano.decklight.bridge;

/**
 * Description of an output port.
 */
public interface OutputPortInfo extends PortInfo {
}
