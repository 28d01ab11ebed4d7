package net.selvania.imView;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowSystemClock;

/** What the tests do as a user: pictures on disk, views found by their text, menus and touches. */
public class Ui {
	public static File picture(File dir, String name, int width, int height, int color) throws IOException {
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(name.endsWith(".png") ? CompressFormat.PNG : CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	public static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Opens the options menu as the user would. */
	public static RoboMenu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Opens the options menu and picks the item with that title. */
	public static boolean choose(Activity activity, String title) {
		return activity.onOptionsItemSelected(menu(activity).findMenuItem(title));
	}

	/** Each gesture starts a second after the last, so taps of two gestures never pair up. */
	static long start() {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		return SystemClock.uptimeMillis();
	}

	static void touch(Activity activity, long time, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A quick horizontal swipe from the middle of the screen, dx pixels long. */
	public static void fling(Activity activity, float dx) {
		long t = start();
		touch(activity, t, MotionEvent.ACTION_DOWN, 100, 200);
		touch(activity, t + 10, MotionEvent.ACTION_MOVE, 100 + dx / 2, 200);
		touch(activity, t + 20, MotionEvent.ACTION_MOVE, 100 + dx, 200);
		touch(activity, t + 20, MotionEvent.ACTION_UP, 100 + dx, 200);
	}

	public static void doubleTap(Activity activity) {
		long t = start();
		touch(activity, t, MotionEvent.ACTION_DOWN, 100, 200);
		touch(activity, t + 50, MotionEvent.ACTION_UP, 100, 200);
		touch(activity, t + 150, MotionEvent.ACTION_DOWN, 100, 200);
		touch(activity, t + 200, MotionEvent.ACTION_UP, 100, 200);
	}

	/** A vertical drag of twice dy pixels in two moves. */
	public static void drag(Activity activity, float dy) {
		long t = start();
		touch(activity, t, MotionEvent.ACTION_DOWN, 100, 200);
		touch(activity, t + 50, MotionEvent.ACTION_MOVE, 100, 200 + dy);
		touch(activity, t + 100, MotionEvent.ACTION_MOVE, 100, 200 + 2 * dy);
		touch(activity, t + 150, MotionEvent.ACTION_UP, 100, 200 + 2 * dy);
	}
}
