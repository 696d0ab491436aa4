/*
 * Receives datagrams on one non-daemon thread and hands each to the receiver with its sender's
 * address, which send later uses to reply.
 */
package org.welrano.osc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.function.BiConsumer;

/**
 * OSC over UDP: one packet per datagram, on a socket bound to a port on all interfaces.
 */
public class OSCTransportUDP implements IOSCTransport {

	private final DatagramSocket socket;

	public OSCTransportUDP(int port) throws IOException {
		socket = new DatagramSocket(port);
	}

	@Override
	public void start(BiConsumer<SocketAddress, byte[]> receiver) {
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[65536];
			while (true) {
				// A fresh packet each time, since receive shrinks a packet's length to the
				// datagram just read.
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				// The buffer is overwritten by the next receive, so the receiver gets its own copy
				// cut to the datagram's length.
				receiver.accept(packet.getSocketAddress(), Arrays.copyOf(buffer, packet.getLength()));
			}
		}, "OSC UDP " + socket.getLocalPort());
		thread.setDaemon(false);
		thread.start();
	}

	@Override
	public void send(SocketAddress target, byte[] packet) throws IOException {
		socket.send(new DatagramPacket(packet, packet.length, target));
	}
}
