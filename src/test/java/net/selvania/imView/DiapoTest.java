/*
 * Drives the Diapo slide show under Robolectric. Before each test, three 900×600 solid red, green
 * and blue PNGs go into a temporary folder. show() saves the paths and settings in Main's
 * preferences, clicks Main's Diaporama button and starts Diapo with the intent Main produced.
 * Tests tell which picture is on screen from the colour at the centre of the shown bitmap, poll
 * the main looper with watch, waitFor and idle, and record the time of each change in times. The
 * last tests call getMatrix, blur and the factory's fade directly on an activity only created,
 * with an empty path list.
 */
package net.selvania.imView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import net.selvania.imView.transition.Transition;

@RunWith(RobolectricTestRunner.class)
public class DiapoTest {
	/**
	 * A picture's index here is also the digit its file name starts with; picture(), at() and the
	 * expected orders all rely on that.
	 */
	static final int[] COLOURS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File folder;
	ActivityController<Diapo> controller;
	Diapo diapo;
	/**
	 * Wall-clock time of each picture change found by watch, in the order seen; it keeps growing
	 * across watch calls within one test, so its indices line up with the concatenated seen lists.
	 */
	List<Long> times = new ArrayList<Long>();

	@Before
	public void pictures() throws Exception {
		folder = tmp.newFolder("pics");
		Ui.picture(folder, "0.png", 900, 600, COLOURS[0]);
		Ui.picture(folder, "1.png", 900, 600, COLOURS[1]);
		Ui.picture(folder, "2.png", 900, 600, COLOURS[2]);
	}

	@After
	public void stop() throws Exception {
		// Null for tests that build their activity with created(), which are never resumed.
		if (controller != null)
			controller.pause();
		idle(200);
	}

	/** Saves the list and the settings, then starts the show from Main's Diaporama button. */
	void show(boolean random, boolean rotate, int time, File... paths) {
		StringBuilder joined = new StringBuilder();
		// Paths are joined with commas, the format Main keeps under PATHS_NAME.
		for (File f : paths)
			joined.append(joined.length() > 0 ? "," : "").append(f.getPath());
		RuntimeEnvironment.getApplication().getSharedPreferences(Main.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(Main.RANDOM, random).putBoolean(Main.ROTATE, rotate).putInt(Main.TRANSITION_TIME, time)
				.putString(Main.PATHS_NAME, joined.toString()).commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Ui.find(main.getWindow().getDecorView(), "Diaporama").performClick();
		// The Diapo intent is the one Main started for a result, so Diapo gets exactly the extras
		// Main built.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		controller = Robolectric.buildActivity(Diapo.class, intent).setup();
		diapo = controller.get();
	}

	Bitmap shown() {
		Drawable d = diapo.image.getDrawable();
		if (!(d instanceof BitmapDrawable))
			return null;
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		// A missing, recycled or zero-width bitmap counts as nothing shown, so picture() returns
		// -1 instead of reading its pixels.
		return b == null || b.isRecycled() || b.getWidth() == 0 ? null : b;
	}

	/** The index in COLOURS of the picture shown, or -1. */
	int picture() {
		Bitmap b = shown();
		return b == null ? -1 : nearest(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
	}

	/**
	 * Returns the COLOURS index with the smallest summed RGB distance; the strict comparison keeps
	 * the lower index on a tie. Example: 0xffff0000 is at distance 0 from index 0, so it gives 0.
	 */
	static int nearest(int c) {
		int best = 0;
		for (int i = 1; i < COLOURS.length; i++)
			if (distance(c, COLOURS[i]) < distance(c, COLOURS[best]))
				best = i;
		return best;
	}

	static int distance(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
				+ Math.abs(Color.blue(a) - Color.blue(b));
	}

	/** Idles the main looper while the show runs and returns each new picture shown. */
	List<Integer> watch(int count, long millis) throws InterruptedException {
		List<Integer> seen = new ArrayList<Integer>();
		long end = System.currentTimeMillis() + millis;
		int last = picture();
		// Stops after count changes or at the deadline, so callers compare the returned size with
		// count to detect a timeout.
		while (seen.size() < count && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			int p = picture();
			// Only a change is recorded: -1 and repeats of the current picture are skipped, and
			// last moves on with each new picture.
			if (p != -1 && p != last) {
				seen.add(last = p);
				times.add(System.currentTimeMillis());
			}
			// The sleep lets wall-clock time pass between looper passes, which both the deadline
			// and the recorded times measure.
			Thread.sleep(5);
		}
		return seen;
	}

	void waitFor(int index) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Polls in 200 ms slices for up to ten seconds, then asserts the picture and idles 200 ms
		// more before returning.
		while (picture() != index && System.currentTimeMillis() < end)
			watch(1, 200);
		assertEquals(index, picture());
		idle(200);
	}

	static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
	}

	/** Waits until the paused show has put the picture on screen at full size. */
	void fullSize() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		ImageView image = diapo.image;
		// All five must hold at once: a bitmap 900 pixels wide like the source files, matrix
		// scaling, visible and fully opaque.
		while (!(shown() != null && shown().getWidth() == 900 && image.getScaleType() == ImageView.ScaleType.MATRIX
				&& image.getVisibility() == View.VISIBLE && image.getImageAlpha() == 255)
				&& System.currentTimeMillis() < end)
			idle(20);
		assertEquals(900, shown().getWidth());
	}

	/** The picture at each index of the show, listed as Diapo lists the folder. */
	int at(int index) {
		// Assumes Diapo lists the folder in listFiles order; for example a file "2.png" at that
		// index gives '2' - '0' = 2.
		return folder.listFiles()[index].getName().charAt(0) - '0';
	}

	@Test
	public void orderedShowGoesAcrossFoldersFittedPassingOverTextWaitingTheTransitionTime() throws Exception {
		// A text file the show must pass over; the expected order below is built from the PNGs
		// only.
		try (FileWriter w = new FileWriter(new File(folder, "3.txt"))) {
			w.write("not a picture");
		}
		File other = tmp.newFolder("other");
		Ui.picture(other, "3.jpg", 300, 200, COLOURS[3]);
		File single = Ui.picture(tmp.newFolder("single"), "4.png", 300, 200, COLOURS[4]);
		List<Integer> order = new ArrayList<Integer>();
		// Expected order: the folder's PNGs as listFiles gives them, then the single pictures of
		// other and single, following the order of the paths passed to show.
		for (File f : folder.listFiles())
			if (f.getName().endsWith(".png"))
				order.add(f.getName().charAt(0) - '0');
		order.add(3);
		order.add(4);

		show(false, false, 500, folder, other, single);
		List<Integer> seen = watch(1, 5000);
		View screen = diapo.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// Draws the whole window: the left edge at mid-height must have the picture's colour while
		// the top-centre pixel must not, which holds when the wide picture spans the width with
		// bands above and below.
		assertEquals(seen.get(0).intValue(), nearest(shot.getPixel(1, shot.getHeight() / 2)));
		assertNotEquals(COLOURS[seen.get(0)], shot.getPixel(shot.getWidth() / 2, 1));

		seen.addAll(watch(order.size(), 20000));
		// One more than the order's length, so the show must wrap back past its first picture.
		assertEquals(order.size() + 1, seen.size());
		for (int i = 1; i < seen.size(); i++) {
			// Each picture must follow its predecessor in order, wrapping: with five entries,
			// after the one at place 4 comes order.get((4 + 1) % 5) = order.get(0). Gaps must be
			// at least 450 ms for a 500 ms transition time.
			assertEquals(order.get((order.indexOf(seen.get(i - 1)) + 1) % order.size()), seen.get(i));
			assertTrue(times.get(i) - times.get(i - 1) >= 450);
		}
	}

	@Test
	public void randomShowWithRotateIsPortraitAndTurnsWidePictures() throws Exception {
		show(true, true, 300, folder);
		// With rotate set, the activity asks for portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, diapo.getRequestedOrientation());
		List<Integer> seen = watch(3, 10000);
		assertEquals(3, seen.size());
		assertTrue(seen.get(0) <= 2);
		// After rotation the 900×600 pictures are taller than wide.
		assertTrue(shown().getHeight() > shown().getWidth());
	}

	@Test
	public void flingLeftSkipsAtOnceAndDoubleTapPausesAtFullSize() throws Exception {
		show(false, false, 3000, folder);
		watch(1, 5000);
		long flung = System.currentTimeMillis();
		// A left fling must bring a new picture within two seconds, well before the 3000 ms
		// transition time.
		Ui.fling(diapo, -200);
		assertEquals(1, watch(1, 2000).size());
		assertTrue(System.currentTimeMillis() - flung < 2000);

		Ui.doubleTap(diapo);
		fullSize();
		// Pausing shows a toast that mentions Move.
		assertNotNull(Ui.find(ShadowToast.getLatestToast().getView(), "Move"));
		// Four seconds is longer than the 3000 ms transition time, so no change means the show
		// really paused.
		assertEquals(0, watch(1, 4000).size());

		Ui.doubleTap(diapo);
		assertEquals(1, watch(1, 6000).size());
	}

	@Test
	public void pauseAndResumeListTheFoldersAnew() throws Exception {
		show(false, false, 300, folder);
		watch(1, 5000);
		controller.pause();
		idle(200);
		// After resuming, getLength stays 3, so listing the folder again does not add the pictures
		// a second time.
		controller.resume();
		assertEquals(3, watch(3, 8000).size());
		assertEquals(3, diapo.getLength());
		assertTrue(ShadowLog.getLogsForTag("ERROR").isEmpty());
	}

	@Test
	public void doubleTapOnAPictureGoneFromDiskKeepsItOnScreen() throws Exception {
		show(false, false, 3000, folder);
		watch(1, 5000);
		// picture() equals the file's leading digit, so this deletes the file on screen.
		assertTrue(new File(folder, picture() + ".png").delete());
		Ui.doubleTap(diapo);
		idle(500);
		assertNotNull(shown());
	}

	@Test
	public void flingRightJustAfterTheWrapGoesBack() throws Exception {
		show(false, false, 1500, folder);
		// Ordered shows 1, 2, 0, ...: while 1 is shown, the next index is the wrapped -1.
		waitFor(at(1));
		Ui.fling(diapo, 200);
		// The expected run after the right fling while at(1) is shown, with no ERROR log on the
		// way.
		assertEquals(List.of(at(2), at(1), at(0)), watch(3, 8000));
		assertTrue(ShadowLog.getLogsForTag("ERROR").isEmpty());
	}

	@Test
	public void menuJumpsBackAndPausesToZoomAndMove() throws Exception {
		show(false, false, 1500, folder);
		// Shown so far: 1, 2, 0; the menu's 1 is the picture shown before the one on screen.
		waitFor(at(1));
		waitFor(at(2));
		waitFor(at(0));
		RoboMenu menu = Ui.menu(diapo);
		for (String item : new String[] { "1", "2", "3" })
			assertNotNull(menu.findMenuItem(item).getIcon());
		diapo.onOptionsItemSelected(menu.findMenuItem("1"));
		assertEquals(List.of(at(2)), watch(1, 3000));

		Ui.choose(diapo, "Pause");
		fullSize();
		// While paused, a vertical drag of -30 pans the picture: the scale stays 1 and the Y
		// translation becomes -60, twice the drag.
		Ui.drag(diapo, -30);
		idle(100);
		float[] moved = new float[9];
		diapo.image.getImageMatrix().getValues(moved);
		assertEquals(1f, moved[Matrix.MSCALE_X], 0.001f);
		assertEquals(-60f, moved[Matrix.MTRANS_Y], 0.001f);

		Ui.choose(diapo, "Zoom");
		// In Zoom mode the same drag scales the picture above 1.1.
		Ui.drag(diapo, -30);
		idle(100);
		float[] zoomed = new float[9];
		diapo.image.getImageMatrix().getValues(zoomed);
		assertTrue(zoomed[Matrix.MSCALE_X] > 1.1f);

		Ui.choose(diapo, "Move");
		// Back in Move mode, a +30 drag keeps the zoom and raises the Y translation.
		Ui.drag(diapo, 30);
		idle(100);
		float[] back = new float[9];
		diapo.image.getImageMatrix().getValues(back);
		assertEquals(zoomed[Matrix.MSCALE_X], back[Matrix.MSCALE_X], 0.001f);
		assertTrue(back[Matrix.MTRANS_Y] > zoomed[Matrix.MTRANS_Y]);

		Ui.choose(diapo, "Return");
		// Return resumes the show, so a new picture comes.
		assertEquals(1, watch(1, 6000).size());
	}
	Diapo created() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Diapo.class).putExtra("File", new String[0]);
		// Only created, not started or resumed, so the show does not run while the helpers are
		// called.
		return Robolectric.buildActivity(Diapo.class, intent).create().get();
	}

	static float[] values(Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		return v;
	}

	@Test
	public void getMatrixScalesTheClampedPanAndCentresWhatIsSmallerThanTheScreen() {
		Diapo d = created();
		int w = d.op.width, h = d.op.height;
		Bitmap big = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
		// Pan -900 on a 1000-wide bitmap at scale 1 is clamped to w - 1000, which puts the right
		// edge on the screen's edge; a pan of 50 is clamped to 0.
		float[] v = values(d.getMatrix(-900, 50, 1, big));
		assertEquals(w - 1000, v[Matrix.MTRANS_X], 0.01f);
		assertEquals(0, v[Matrix.MTRANS_Y], 0.01f);
		// At scale 2, the pan of -100 becomes a translation of -200.
		v = values(d.getMatrix(-100, -100, 2, big));
		assertEquals(2, v[Matrix.MSCALE_X], 0.01f);
		assertEquals(-200, v[Matrix.MTRANS_X], 0.01f);
		// A 100×50 bitmap smaller than the screen is centred whatever the pan: ((w - 100) / 2, (h
		// - 50) / 2).
		v = values(d.getMatrix(-30, -30, 1, Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		assertEquals((w - 100) / 2f, v[Matrix.MTRANS_X], 0.01f);
		assertEquals((h - 50) / 2f, v[Matrix.MTRANS_Y], 0.01f);
	}

	@Test
	public void blurAveragesEachRowRepeatingItsEdgesAndWritesItTransposed() {
		// Two rows of four blues (0, 30, 60, 90 and four 120s), with 1 as the radius. Row 0 with
		// edges repeated gives (0+0+30)/3 = 10, 30, 60 and (60+90+90)/3 = 80; row 1 stays 120.
		// Transposed, the rows interleave: 10, 120, 30, 120, ...
		int[] in = { 0xff000000, 0xff00001e, 0xff00003c, 0xff00005a, 0xff000078, 0xff000078, 0xff000078, 0xff000078 };
		int[] out = new int[8];
		Diapo.blur(in, out, 4, 2, 1);
		assertArrayEquals(new int[] { 0xff00000a, 0xff000078, 0xff00001e, 0xff000078, 0xff00003c, 0xff000078,
				0xff000050, 0xff000078 }, out);
	}

	@Test
	public void theFactoryFadesTheNewPictureInOverSixteenSteps() {
		Diapo d = created();
		d.image = new ImageView(d);
		d.overlay = new ImageView(d);
		Transition fade = TransitionFactory.getTransition();
		// Sixteen steps: step 0 shows the overlay at alpha 0 over the opaque image; step 4, a
		// quarter of the way, gives the overlay 64 and the image 192.
		assertEquals(16, fade.getNbSteps());
		fade.doFade(0, 1, 0, 0, d, 1, 0, 0).run();
		assertEquals(View.VISIBLE, d.overlay.getVisibility());
		assertEquals(0, d.overlay.getImageAlpha());
		assertEquals(255, d.image.getImageAlpha());
		fade.doFade(4, 1, 0, 0, d, 1, 0, 0).run();
		assertEquals(64, d.overlay.getImageAlpha());
		assertEquals(192, d.image.getImageAlpha());
	}
}
