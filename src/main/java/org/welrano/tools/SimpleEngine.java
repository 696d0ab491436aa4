package org.welrano.tools;

import java.util.concurrent.CountDownLatch;

import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.play.PlayStateChangeListener;
import org.welrano.pitchbox.Engine;

/**
 * The Engine for batch runs: it plays the graph until the graph stops itself (a FileReader that is
 * not real-time stops it at the end of its file).
 */
public class SimpleEngine extends Engine {

	/**
	 * Commits and plays as commitAndPlay(), then blocks until the graph reports STOP.
	 */
	public void commitPlayAndWaitForStop() throws InterruptedException {
		CountDownLatch stopped = new CountDownLatch(1);
		PlayStateChangeListener listener = (state, when) -> {
			if (state == PlayState.STOP)
				stopped.countDown();
		};
		server.addPlayStateChangeListener(listener);
		commitAndPlay();
		stopped.await();
		server.removePlayStateChangeListener(listener);
	}
}
