/*
 * Declares one method returning an int length for implementers to supply.
 */
package net.selvania.imView;

public interface LengthGetter {
	int getLength();
}
