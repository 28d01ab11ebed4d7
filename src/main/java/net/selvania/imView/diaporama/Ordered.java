/*
 * Walks picture indexes in order from 0, wrapping past the end, and keeps a newest-first history
 * of shown indexes so previous can step back through them.
 */
package net.selvania.imView.diaporama;

import java.util.LinkedList;
import java.util.Queue;

import net.selvania.imView.LengthGetter;

public class Ordered implements Diaporama {

	private LengthGetter length;
	Queue<Integer> previouses = new LinkedList<Integer>();
	boolean reverse = false;
	private int dispo = 0;
	private int previous = 0;

	private static final int MAX_HISTORY = 5;

	public Ordered() {
	}

	public int init(LengthGetter lg) {
		length = lg;
		// Returns 0 and leaves the counter at 1.
		return previous++;
	}

	public int next() {
		int res;
		if (reverse) {
			res = previous();
		} else {
			res = previous;
			previous++;
			// The last picture comes as -1; a counter past it, as with two pictures, wraps too.
			if (previous >= length.getLength() - 1) {
				// With four pictures the counter runs 1, 2, then 3 becomes -1.
				previous -= length.getLength();
			}
			dispo++;
			// dispo always equals the history size; the cap keeps six entries at most.
			if (previouses.size() > MAX_HISTORY) {
				((LinkedList<Integer>) previouses).removeLast();
				dispo--;
			}
			((LinkedList<Integer>) previouses).add(0, res);
		}

		return res;
	}

	public int previous() {
		// Past the history, the show goes on.
		if (previouses.isEmpty())
			return skip();
		reverse = true;
		Integer poll = previouses.poll();
		dispo--;
		if (dispo == 0) {
			reverse = false;
		}
		return poll;
	}

	public int skip() {
		reverse = false;
		return next();
	}

}
