/*
 * Tests the two slide orders, Ordered and RandomDiaporama, each given its picture count through
 * the lambda passed to init. They trace next, previous and skip call by call, pinning how Ordered
 * wraps, how previous replays recent history backwards before next goes on, and that the random
 * order stays within the count.
 */
package net.selvania.imView.diaporama;

import static org.junit.Assert.*;

import org.junit.Test;

public class DiaporamaTest {
	/**
	 * Collects count calls of next in call order, so whole sequences compare with
	 * assertArrayEquals.
	 */
	static int[] next(Diaporama d, int count) {
		int[] res = new int[count];
		for (int i = 0; i < count; i++)
			res[i] = d.next();
		return res;
	}

	@Test
	public void orderedCountsOnFromOneAndWrapsThroughMinusOne() {
		Ordered o = new Ordered();
		assertEquals(0, o.init(() -> 4));
		assertArrayEquals(new int[] { 1, 2, -1, 0, 1, 2, -1 }, next(o, 7));
	}

	@Test
	public void orderedWrapsTwoPicturesToo() {
		Ordered o = new Ordered();
		o.init(() -> 2);
		assertArrayEquals(new int[] { 1, 0, -1, 0, -1 }, next(o, 5));
	}

	@Test
	public void goingBackPastTheHistoryGoesOnInstead() {
		Ordered o = new Ordered();
		o.init(() -> 10);
		assertEquals(1, o.previous());
		assertEquals(1, o.previous());
		assertEquals(2, o.previous());
		assertArrayEquals(new int[] { 3, 4 }, next(o, 2));

		RandomDiaporama r = new RandomDiaporama();
		r.init(() -> 3);
		for (int i = 0; i < 3; i++) {
			int on = r.previous();
			assertTrue(on >= 0 && on < 3);
		}
		int on = r.next();
		assertTrue(on >= 0 && on < 3);
	}

	@Test
	public void orderedGoesBackThroughItsHistoryThenOnAndSkipGoesOnAtOnce() {
		Ordered o = new Ordered();
		o.init(() -> 10);
		next(o, 3);
		// After 1, 2, 3, previous returns the current 3; the next calls then replay 2 and 1 before
		// going on with 4 and 5.
		assertEquals(3, o.previous());
		assertArrayEquals(new int[] { 2, 1, 4, 5 }, next(o, 4));

		o.previous();
		assertEquals(6, o.skip());
	}

	@Test
	public void orderedHistoryKeepsTheSixLastAndGoingBackStopsThere() {
		Ordered o = new Ordered();
		o.init(() -> 100);
		next(o, 10);
		assertEquals(10, o.previous());
		// Of ten shown, previous gives 10 and next replays 9 down to 5, then jumps to 11, so six
		// entries are kept.
		assertArrayEquals(new int[] { 9, 8, 7, 6, 5, 11 }, next(o, 6));
	}

	@Test
	public void randomStaysInRangeAndReplaysItsHistoryBackwards() {
		RandomDiaporama r = new RandomDiaporama();
		int first = r.init(() -> 3);
		assertTrue(first >= 0 && first < 3);
		int[] shown = next(r, 8);
		for (int s : shown)
			assertTrue(s >= 0 && s < 3);
		assertEquals(shown[7], r.previous());
		assertArrayEquals(new int[] { shown[6], shown[5], shown[4], shown[3], shown[2] }, next(r, 5));
		int on = r.next();
		assertTrue(on >= 0 && on < 3);
	}
}
