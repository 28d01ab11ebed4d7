package net.selvania.imView.imaging;

/**
 * Integer helpers shared by the transitions and the blur.
 */
public class ImageMath {

	/**
	 * Clamps a channel value to 0..255.
	 */
	public static int clamp(int c) {
		return clamp(c, 0, 255);
	}

	public static int clamp(int x, int a, int b) {
		return (x < a) ? a : (x > b) ? b : x;
	}

	/**
	 * Mixes each channel of c1 and c2 on a 1024 scale: t = 0 gives c1, t = 1024 gives c2.
	 */
	public static int mixColorsRGB(int t, int c1, int c2) {
		int a = mix(t, (c1 >> 24) & 0xff, (c2 >> 24) & 0xff);
		int r = mix(t, (c1 >> 16) & 0xff, (c2 >> 16) & 0xff);
		int g = mix(t, (c1 >> 8) & 0xff, (c2 >> 8) & 0xff);
		int b = mix(t, c1 & 0xff, c2 & 0xff);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	private static int mix(int t, int v1, int v2) {
		return clamp(v1 + (((v2 - v1) * t) >> 10));
	}
}
