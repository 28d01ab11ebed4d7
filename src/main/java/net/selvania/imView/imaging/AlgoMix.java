/*
 * Lists the mix algorithm choices, from GrowBand through None.
 */
package net.selvania.imView.imaging;

public enum AlgoMix {
	GrowBand, Mix2Left, MixLeft, MixRight, PushLeft, RndBand, Roll, Shade, ZoomIn, ZoomCorner, Sphere, None
}
