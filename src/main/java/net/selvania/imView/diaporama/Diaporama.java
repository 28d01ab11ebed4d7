/*
 * Contract for choosing which picture index a slideshow shows first, next, back or on skip.
 */
package net.selvania.imView.diaporama;

import net.selvania.imView.LengthGetter;

public interface Diaporama {

	public abstract int init(LengthGetter length);

	public abstract int next();

	public abstract int previous();

	public abstract int skip();

}
