/*
 * Picks picture indexes at random and keeps a newest-first history of picks so previous can step
 * back through recent ones.
 */
package net.selvania.imView.diaporama;

import java.util.LinkedList;
import java.util.Queue;

import net.selvania.imView.LengthGetter;

public class RandomDiaporama implements Diaporama {

	private LengthGetter length;
	Queue<Integer> previouses = new LinkedList<Integer>();
	boolean reverse = false;
	private int dispo = 0;

	private static final int MAX_HISTORY = 5;

	public RandomDiaporama() {
	}

	public int init(LengthGetter length) {
		this.length = length;
		// Math.random is below 1, so the index lies in 0 to length-1.
		return (int) (Math.random() * length.getLength());
	}

	public int next() {
		int res;
		if (reverse) {
			res = previous();
		} else {
			res = (int) (Math.random() * length.getLength());
			dispo++;
			// Capped as in Ordered, at six entries.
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
		// reverse clears once the history is used up, as dispo tracks its size.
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
