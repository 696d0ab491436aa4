/*
 * Accepts TCP clients on one thread and reads each connection on its own thread, cutting the
 * stream into packets by their int32 length prefix. Each packet goes to the receiver with the
 * connection's remote address, which also keys that connection's output stream. send can therefore
 * reply only to clients whose reader thread is still running.
 */
package org.welrano.osc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * OSC over TCP, server side: accepts connections on a port; each packet on a connection travels
 * behind its int32 big-endian byte count. A peer is the remote address of its connection.
 */
public class OSCTransportTCPServer implements IOSCTransport {

	private final ServerSocket serverSocket;
	private final Map<SocketAddress, DataOutputStream> connections = new ConcurrentHashMap<>();

	public OSCTransportTCPServer(int port) throws IOException {
		serverSocket = new ServerSocket(port);
	}

	@Override
	public void start(BiConsumer<SocketAddress, byte[]> receiver) {
		Thread thread = new Thread(() -> {
			while (true) {
				Socket socket;
				try {
					socket = serverSocket.accept();
				} catch (IOException e) {
					e.printStackTrace();
					// An accept failure, such as a closed server socket, ends the accept loop for
					// good.
					return;
				}
				// Threads started here inherit the accept thread's non-daemon status, so open
				// connections also keep the JVM running.
				new Thread(() -> read(socket, receiver), "OSC TCP " + socket.getRemoteSocketAddress()).start();
			}
		}, "OSC TCP accept " + serverSocket.getLocalPort());
		thread.setDaemon(false);
		thread.start();
	}

	private void read(Socket socket, BiConsumer<SocketAddress, byte[]> receiver) {
		SocketAddress peer = socket.getRemoteSocketAddress();
		try (socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			connections.put(peer, new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
			while (true) {
				int length = in.readInt();
				byte[] packet = in.readNBytes(length);
				// readNBytes returns fewer bytes only when the stream ends inside a packet; that
				// is handled like a normal close.
				if (packet.length < length) throw new EOFException();
				receiver.accept(peer, packet);
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit, so later sends to this peer fail with "Not connected".
			connections.remove(peer);
		}
	}

	@Override
	public void send(SocketAddress target, byte[] packet) throws IOException {
		DataOutputStream out = connections.get(target);
		if (out == null) throw new IOException("Not connected: " + target);
		// Locking the stream keeps frames from concurrent senders apart; flush is needed because
		// the stream is buffered.
		synchronized (out) {
			out.writeInt(packet.length);
			out.write(packet);
			out.flush();
		}
	}
}
