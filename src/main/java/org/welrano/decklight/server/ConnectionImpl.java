/*
 * Immutable record of one link from a source bouncelet's output port to a destination bouncelet's
 * input port. DecklightImpl stores it by connection id so it can later remove the same pair of
 * ports from the engine.
 */
package org.welrano.decklight.server;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class ConnectionImpl {
    
    private final BounceletBase srcBouncelet;
    private final BounceletBase dstBouncelet;
    private final OutputPort<?> srcPort;
    private final InputPort<?> dstPort;

    /**
     * Arguments are stored exactly as given, with no checks.
     */
    public ConnectionImpl(BounceletBase srcBouncelet, OutputPort<?> srcPort, 
            BounceletBase dstBouncelet, InputPort<?> dstPort) {
            this.srcBouncelet = srcBouncelet;
            this.srcPort = srcPort;
            this.dstBouncelet = dstBouncelet;
            this.dstPort = dstPort;
    }

    public BounceletBase getSrcBouncelet() {
        return srcBouncelet;
    }

    public OutputPort<?> getSrcPort() {
        return srcPort;
    }

    public BounceletBase getDstBouncelet() {
        return dstBouncelet;
    }

    public InputPort<?> getDstPort() {
        return dstPort;
    }
    
    

}
