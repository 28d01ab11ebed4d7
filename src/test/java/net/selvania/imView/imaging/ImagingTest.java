/*
 * Checks the imaging package under Robolectric: ImageMath clamping and 1024-scale colour mixing,
 * the ImageOp transitions, and its picture loaders. Transition tests fill a multi-frame buffer
 * from a red old picture and a smaller blue new one, then use distance to compare the first and
 * last frames with blue. Loader tests write a PNG with Ui.picture, set the rotate preference
 * through Main, and compare loaded sizes with the screen size ImageOp takes from an activity's
 * window manager.
 */
package net.selvania.imView.imaging;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.selvania.imView.Main;
import net.selvania.imView.Ui;

@RunWith(RobolectricTestRunner.class)
public class ImagingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static ImageOp op() {
		return new ImageOp(Robolectric.buildActivity(Activity.class).setup().get().getWindowManager());
	}

	/** Main reads ROTATE from MyPrefsFile when it starts, as the app does before a show. */
	static void rotate(boolean rotate) {
		RuntimeEnvironment.getApplication().getSharedPreferences(Main.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(Main.ROTATE, rotate).commit();
		Robolectric.buildActivity(Main.class).setup();
	}

	static int[] filled(int size, int colour) {
		int[] pixels = new int[size];
		Arrays.fill(pixels, colour);
		return pixels;
	}

	/** Sum over a frame of each pixel's distance to the colour. */
	static long distance(int[] res, int frame, int size, int colour) {
		long d = 0;
		// Frame f covers indices f × size up to (f + 1) × size; only red and blue are summed
		// because the test colours differ only in those channels.
		for (int i = frame * size; i < (frame + 1) * size; i++)
			d += Math.abs(Color.red(res[i]) - Color.red(colour)) + Math.abs(Color.blue(res[i]) - Color.blue(colour));
		return d;
	}

	@Test
	public void imageMathClampsAndMixesEachChannelOnA1024Scale() {
		assertEquals(255, ImageMath.clamp(256));
		assertEquals(0, ImageMath.clamp(-3));
		assertEquals(4, ImageMath.clamp(9, 0, 4));
		assertEquals(2, ImageMath.clamp(-1, 2, 4));
		int c1 = Color.argb(255, 200, 0, 100);
		int c2 = Color.argb(55, 0, 200, 100);
		assertEquals(c1, ImageMath.mixColorsRGB(0, c1, c2));
		assertEquals(c2, ImageMath.mixColorsRGB(1024, c1, c2));
		// Weight 512 of 1024 is halfway: alpha (255 + 55) / 2 = 155, red 200 / 2 = 100, green 200
		// / 2 = 100, blue stays 100.
		assertEquals(Color.argb(155, 100, 100, 100), ImageMath.mixColorsRGB(512, c1, c2));
	}

	@Test
	public void everyOpFillsFramesThatGoFromTheOldPictureToTheNew() {
		ImageOp op = op();
		int w = op.width, h = op.height, size = w * h, steps = 4;
		int[] old = filled(size, Color.RED);
		int[] next = filled(size / 4, Color.BLUE);
		// Each red pixel is 255 off in red and 255 in blue, so start is 510 × size.
		long start = distance(old, 0, size, Color.BLUE);
		for (AlgoMix mix : AlgoMix.values()) {
			int[] res = filled(steps * size, 0x01020304);
			op.chooseOp(mix, res, old, w, h, next, w / 2, h / 2, steps);
			// A pixel still holding the sentinel colour was never written by the op.
			assertFalse(mix + " left a pixel unwritten", Arrays.stream(res).anyMatch(p -> p == 0x01020304));
			long first = distance(res, 0, size, Color.BLUE), last = distance(res, steps - 1, size, Color.BLUE);
			// last < start shows the final frame moved toward blue; last <= first shows it did not
			// end farther than it began.
			assertTrue(mix + " does not reach toward the new picture", last < start && last <= first);
		}
		int[] res = filled(steps * size, 0x01020304);
		op.randomOp(res, old, w, h, next, w / 2, h / 2, steps);
		assertTrue(distance(res, steps - 1, size, Color.BLUE) < start);
	}

	@Test
	public void loadImageScalesToTheScreenAndTurnsWidePicturesWhenRotating() throws Exception {
		ImageOp op = op();
		File wide = Ui.picture(tmp.getRoot(), "wide.png", 1000, 600, Color.RED);
		rotate(false);
		Bitmap flat = op.loadImage(true, wide);
		assertEquals(1000 / 3, flat.getWidth(), 1);
		assertEquals(600 / 3, flat.getHeight(), 1);
		rotate(true);
		Bitmap turned = op.loadImage(true, wide);
		// Turned upright and halved: width 300 = 600 / 2, height 500 = 1000 / 2.
		assertEquals(300, turned.getWidth());
		assertEquals(500, turned.getHeight());
		assertEquals(1000, op.loadImage4(wide).getWidth());

		Drawable thumb = op.loadImageMini(wide, 64);
		assertEquals(64, thumb.getIntrinsicWidth());
		// The drawable reports 64 wide while its bitmap is 125 = 1000 / 8 pixels.
		assertEquals(1000 / 8, ((BitmapDrawable) thumb).getBitmap().getWidth());

		// Each loader closes the file it reads.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			op.loadImage(true, wide);
			op.loadImage4(wide);
			op.loadImageMini(wide, 64);
		}
		// One leaked descriptor per call would add 60 over 20 rounds of three loads; the margin of
		// 10 leaves room for descriptors opened elsewhere.
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}
}
