/*
 * Every call returns a new FadeTransition; no other transition is produced.
 */
package net.selvania.imView;

import net.selvania.imView.transition.FadeTransition;
import net.selvania.imView.transition.Transition;

public class TransitionFactory {
	public static Transition getTransition(){
		return new FadeTransition();
	}
	
}
