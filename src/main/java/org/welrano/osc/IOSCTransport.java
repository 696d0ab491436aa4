package org.welrano.osc;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.function.BiConsumer;

/**
 * Moves whole OSC packets between an OSCPeer and the network.
 */
public interface IOSCTransport {

	/** Starts receiving on non-daemon threads; every packet is handed to receiver with its sender. */
	void start(BiConsumer<SocketAddress, byte[]> receiver);

	/** Sends one packet to target; throws IOException when it cannot be delivered. */
	void send(SocketAddress target, byte[] packet) throws IOException;
}
