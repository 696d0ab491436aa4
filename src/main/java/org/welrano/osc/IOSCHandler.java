package org.welrano.osc;

import java.net.SocketAddress;

/**
 * Receives the OSC messages sent to the address an OSCPeer installed it under.
 */
public interface IOSCHandler {

	/**
	 * @param peer       sender of the message; replies and errors go back to it
	 * @param address    the full address split on '/', leading "" kept ("/a/b" gives ["", "a", "b"])
	 * @param addrIdx    index of the first address component after the installed prefix
	 * @param typeString the message's type tags without the leading ','
	 * @param timestamp  raw NTP time tag of the enclosing bundle, 1 (immediately) for a bare message
	 * @param args       decoded arguments (Integer, Long, Float, Double, String, Boolean, null, Object[])
	 * @return the reply's arguments, sent back under the request's address; null sends no reply
	 */
	Object[] handle(SocketAddress peer, String[] address, int addrIdx, StringBuilder typeString,
			long timestamp, Object... args) throws OSCException;
}
