/*
 * Contract for stepped transitions: getNbSteps gives the step count and doFade returns a Runnable
 * applying one step.
 */
package net.selvania.imView.transition;

import net.selvania.imView.Diapo;

public interface Transition {

	public abstract int getNbSteps();

	public abstract Runnable doFade(final int step, float zoom, float tx, float ty, final Diapo im, float xx, float dix,
			float diy);

}
