/*
 * Builds small graphs of signal bouncelets in a Decklight, starts playback and polls from the test
 * thread until a recording bouncelet has seen the expected values. Probe records each new input
 * with its graph time, and Counter writes a rising count. Together they show when a value arrived
 * and whether a bouncelet ran at all. Inputs and play states are set with setInput and
 * setPlayState, then a commit gives the time they apply from. Each test uses the Decklight in the
 * field, which tearDown disposes.
 */
package org.welrano.decklight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.signal.Add;
import org.welrano.decklight.bouncelets.signal.IfNegative;
import org.welrano.decklight.bouncelets.signal.Mul;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.OutDouble;

/**
 * The engine core driven as the programs drive it: graphs of signal bouncelets built through
 * Decklight.
 */
public class DecklightEngineTest {

	/** Records each new value it gets, with the graph time in seconds. */
	static class Probe extends Bouncelet {
		public InDouble inValue = new InDouble("in", "Recorded value");
		final List<double[]> seen = new CopyOnWriteArrayList<>();

		Probe() {
			super("test.probe", "Records its input", true);
		}

		@Override
		public void cycle() {
			// Cycles where the input is not marked modified add nothing, so seen holds arrivals
			// rather than one entry per cycle.
			if (inValue.isModified())
				seen.add(new double[] { getTime(), inValue.read() });
		}

		double last() {
			// NaN when nothing is recorded yet; NaN equals no number, so a wait such as last() ==
			// 1.0 keeps polling instead of matching.
			return seen.isEmpty() ? Double.NaN : seen.get(seen.size() - 1)[1];
		}
	}

	/** A source that counts its own cycles. */
	static class Counter extends Bouncelet {
		public OutDouble outCount = new OutDouble("count", "Cycles so far");
		int cycles;

		Counter() {
			super("test.counter", "Counts its cycles");
		}

		@Override
		public void cycle() {
			// Pre-increment, so the first cycle writes 1.0 and the n-th cycle writes n.
			outCount.write((double) ++cycles);
		}
	}

	/**
	 * JUnit makes a new test instance per test method, so each test starts with its own Decklight;
	 * a test that reassigns it leaves the replacement for tearDown to dispose.
	 */
	private Decklight server = new Decklight();

	@After
	public void tearDown() {
		server.dispose();
	}

	/**
	 * Polls every 5 ms and fails with "timed out" once 5000 ms pass without the condition holding.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/**
	 * Requests PLAY at the engine's current time and commits at that same time, so playback starts
	 * without a scheduled delay.
	 */
	private void play() {
		long now = server.getTime();
		server.setPlayState(PlayState.PLAY, now, null);
		server.commit(now);
	}

	@Test
	public void addThenMulGivesItsResultOnlyFromTheCommitTime() throws Exception {
		Add add = new Add();
		Mul mul = new Mul();
		Probe probe = new Probe();
		server.addBouncelet(add);
		server.addBouncelet(mul);
		server.addBouncelet(probe);
		server.addConnection(add.outResult, mul.inValue1);
		server.addConnection(mul.outResult, probe.inValue);
		play();
		// The defaults x=0, y=1 give (0 + 1) * 1.
		await(() -> probe.last() == 1.0);

		// getTime() counts frames, as the check below divides by the sample rate to compare with
		// Probe's seconds, so this is half a second ahead; with 2, 3 and 4 the graph gives (2 + 3)
		// * 4 = 20.
		long when = server.getTime() + AudioConfig.getSampleRate() / 2;
		server.setInput(add.inValue1, 2.0);
		server.setInput(add.inValue2, 3.0);
		server.setInput(mul.inValue2, 4.0);
		server.commit(when);
		await(() -> probe.last() == 20.0);
		// Every recording is either the old result 1 or the new 20, and no 20 carries a time
		// before the commit time, so none of the three inputs took effect early.
		for (double[] s : probe.seen) {
			if (s[1] == 20.0)
				assertTrue(s[0] >= when / (double) AudioConfig.getSampleRate());
			else
				assertEquals(1.0, s[1], 0.0);
		}
	}

	@Test
	public void playAndStopReachTheListenersAndTheCallback() throws Exception {
		List<PlayState> states = new CopyOnWriteArrayList<>();
		List<Long> times = new CopyOnWriteArrayList<>();
		server.addPlayStateChangeListener((state, when) -> {
			states.add(state);
			times.add(when);
		});
		CountDownLatch applied = new CountDownLatch(1);
		// Four blocks ahead of now, so the PLAY change is scheduled for a future time.
		long when = server.getTime() + AudioConfig.blockSize() * 4;
		server.setPlayState(PlayState.PLAY, when, applied::countDown);
		server.commit(when);
		// The latch is counted down by the callback given to setPlayState; the listener is awaited
		// separately, and its reported time must not precede the requested one.
		assertTrue(applied.await(5, TimeUnit.SECONDS));
		await(() -> states.size() == 1);
		assertTrue(times.get(0) >= when);

		server.setPlayState(PlayState.STOP, server.getTime(), null);
		// Committed with the no-argument commit; the listener must end with exactly PLAY then STOP
		// and no repeats.
		server.commit();
		await(() -> states.size() == 2);
		assertEquals(List.of(PlayState.PLAY, PlayState.STOP), states);
	}

	@Test
	public void ifNegativeNeverCyclesTheOtherBranch() throws Exception {
		IfNegative test = new IfNegative();
		Counter then = new Counter();
		Counter otherwise = new Counter();
		Probe probe = new Probe();
		for (Bouncelet b : new Bouncelet[] { test, then, otherwise, probe })
			server.addBouncelet(b);
		server.addConnection(then.outCount, test.inThen);
		server.addConnection(otherwise.outCount, test.inElse);
		server.addConnection(test.outResult, probe.inValue);
		// A negative test value selects the then branch, so the probe sees the then counter's
		// count.
		server.setInput(test.inValue, -1.0);
		play();
		// Reaching a count of 10 means the then counter cycled at least ten times, while the
		// counter feeding only the unchosen branch must show zero cycles.
		await(() -> probe.last() >= 10);
		assertTrue(then.cycles >= 10);
		assertEquals(0, otherwise.cycles);
	}

	@Test
	public void aPrimedFeedbackLoopRunsOnItsPreviousBlock() throws Exception {
		Add add = new Add();
		Probe probe = new Probe();
		server.addBouncelet(add);
		server.addBouncelet(probe);
		// Add feeds its own first input, making a loop; its second input keeps its default 1, so
		// each block should add one to the previous block's result.
		server.addConnection(add.outResult, add.inValue1);
		server.addConnection(add.outResult, probe.inValue);
		// Writes 0 into the looped input and passes it to the output with Port.transfer, giving
		// the loop a starting value before the first cycle.
		add.inValue1.write(0.0);
		Port.transfer(add.inValue1, add.outResult);
		play();
		await(() -> probe.seen.size() >= 20);
		// Consecutive recordings among the first 20 must differ by exactly 1, as in 1, 2, 3.
		for (int i = 1; i < 20; i++)
			assertEquals(probe.seen.get(i - 1)[1] + 1, probe.seen.get(i)[1], 0.0);
	}

	@Test
	public void aDisposedGraphsBounceletsWorkInANewDecklight() throws Exception {
		Add add = new Add();
		Probe probe = new Probe();
		server.addBouncelet(add);
		server.addBouncelet(probe);
		server.addConnection(add.outResult, probe.inValue);
		// 5 plus the default 1 gives 6.
		server.setInput(add.inValue1, 5.0);
		play();
		await(() -> probe.last() == 6.0);
		server.dispose();

		// The same Add and Probe join a fresh Decklight without the input being set again, yet the
		// result must still be 6; seen is cleared so last() reflects only the new graph.
		server = new Decklight();
		probe.seen.clear();
		server.addBouncelet(add);
		server.addBouncelet(probe);
		server.addConnection(add.outResult, probe.inValue);
		play();
		await(() -> probe.last() == 6.0);
	}
}
