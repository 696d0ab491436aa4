/*
 * Wraps one Decklight graph server for a single effect. init creates the server and registers the
 * remembered graph listener; callers then add bouncelets and connections, commit them, and start
 * playback with commitAndPlay. stop halts playback and flush disposes the server. The graph
 * methods need a live server, so they must be called after init and before flush. The audio-in
 * flag and file are plain state that effect setup reads.
 */
package org.welrano.pitchbox;

import java.io.File;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.GraphListener;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class Engine {
	protected Decklight server;
	private GraphListener listener;
	private boolean isAudioInActive = false;
	private File file = null;

	public boolean isAudioInActive() {
		return isAudioInActive;
	}

	public void setAudioInActive(boolean isAudioInActive) {
		this.isAudioInActive = isAudioInActive;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Remembered so each later init registers the listener on the new server.
	 */
	public void setGraphListener(GraphListener listener) {
		this.listener = listener;
		if (server != null)
			server.addGraphListener(listener);
	}

	public void init() {
		server = new Decklight();
		if (listener != null)
			server.addGraphListener(listener);
	}

	public void flush() {
		if (server == null)
			return;

		server.dispose();
		server = null;
	}

	public void addBouncelets(BounceletBase ...bouncelets) {
		for (BounceletBase bouncelet : bouncelets) {
			server.addBouncelet(bouncelet);
		}
	}

	public <T> void connect(OutputPort<? extends T> src, InputPort<T> dst) {
		server.addConnection(src, dst);
	}

	public <T> void disconnect(OutputPort<? extends T> src, InputPort<T> dst) {
		server.removeConnection(src, dst);
	}

	public <E> void setInput(InputPort<E> port, E value) {
		server.setInput(port, value);
		// Commits at once, so a single input change takes effect without a separate commit.
		server.commit();
	}

	public void commit() {
		server.commit();
	}

	public void commitAndPlay() {
		// Pending graph changes are committed at the current server time, then PLAY is set at that
		// same time and committed, so playback starts on the finished graph.
		long time = server.getTime();
		server.commit(time);
		server.setPlayState(PlayState.PLAY, time, null);
		server.commit(time);
	}

	public void stop() {
		if (server == null)
			return;

		// Stopping before flush lets the server halt playback at the current time before it is
		// disposed.
		long time = server.getTime();
		server.setPlayState(PlayState.STOP, time, null);
		server.commit(time);
	}
}
