/*
 * Tests Main, the launcher activity that keeps a list of paths, saved comma-joined in its
 * preferences under PATHS_NAME. start() writes the list and launches the launcher entry. rows
 * reads the first ListView found by a depth-first walk of the window, and answer reads and then
 * answers the latest alert dialog. Started activities are checked through Robolectric's record:
 * request code 0 opens the file browser and 1 the slide show, with the paths in the "File" extra.
 */
package net.selvania.imView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Saves the list, then starts the activity of the launcher entry. */
	static Main start(String saved) {
		Context app = RuntimeEnvironment.getApplication();
		// commit writes before the activity is built, so onCreate sees the list.
		app.getSharedPreferences(Main.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(Main.PATHS_NAME, saved).commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Main.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(Main.class, launch).setup().get();
	}

	static ListView list(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		// Depth-first walk; the first ListView found wins.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = list(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	static String[] rows(Main main) {
		ListView l = list(main.getWindow().getDecorView());
		String[] rows = new String[l.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = (String) l.getAdapter().getItem(i);
		return rows;
	}

	static void click(Main main, String text) {
		Ui.find(main.getWindow().getDecorView(), text).performClick();
	}

	static String answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		// The message is read before the click; idling afterwards lets the click's effects run
		// before the caller checks.
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return message;
	}

	static String[] shown(IntentForResult started) {
		// The slide show is always started for result with request code 1.
		assertEquals(1, started.requestCode);
		assertEquals(Diapo.class.getName(), started.intent.getComponent().getClassName());
		return started.intent.getStringArrayExtra("File");
	}

	@Test
	public void startShowsTheSavedListAndTheButtons() {
		Main main = start("/a,/b");
		for (String text : new String[] { "Paths:", "Add", "Clear All", "Diaporama" })
			assertNotNull(text, Ui.find(main.getWindow().getDecorView(), text));
		assertArrayEquals(new String[] { "/a", "/b" }, rows(main));
		assertEquals(0, rows(start("")).length);
	}

	@Test
	public void addMergesTheBrowserSelectionWithoutDuplicatesAndSavesItCommaJoined() throws Exception {
		File a = Ui.picture(tmp.getRoot(), "a.png", 20, 20, Color.RED);
		File b = Ui.picture(tmp.getRoot(), "b.png", 20, 20, Color.BLUE);
		Main main = start(a.getPath());
		click(main, "Add");
		IntentForResult browse = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(0, browse.requestCode);

		AndroidFileBrowser browser = Robolectric.buildActivity(AndroidFileBrowser.class, browse.intent).setup().get();
		FileBrowserTest.walkTo(browser, tmp.getRoot());
		FileBrowserTest.tap(browser, FileBrowserTest.row(browser, "b.png"));
		Ui.choose(browser, "Finish");
		// Feeds the browser's own result and code back to Main, as the platform would on return.
		shadowOf(main).receiveResult(browse.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

		String[] both = { a.getPath(), b.getPath() };
		// a, already listed and not ticked, appears once; b is appended after it.
		assertArrayEquals(both, rows(main));
		assertEquals(a.getPath() + "," + b.getPath(), main.getSharedPreferences(Main.PREFS_NAME, Context.MODE_PRIVATE)
				.getString(Main.PATHS_NAME, null));
		// A fresh Main reads the same two rows back from preferences.
		assertArrayEquals(both, rows(Robolectric.buildActivity(Main.class).setup().get()));
		// Finish with nothing selected adds no row.
		shadowOf(main).receiveResult(browse.intent, Activity.RESULT_OK, new Intent().putExtra("File", ""));
		assertArrayEquals(both, rows(main));
	}

	@Test
	public void tapAsksBeforeRemovingARowAndClearAllEmptiesTheList() {
		Main main = start("/a,/b,/c");
		ListView l = list(main.getWindow().getDecorView());
		l.performItemClick(null, 1, 1);
		// The negative button keeps the row; the dialog names the path it would remove.
		assertEquals("Remove /b", answer(DialogInterface.BUTTON_NEGATIVE));
		assertArrayEquals(new String[] { "/a", "/b", "/c" }, rows(main));
		l.performItemClick(null, 1, 1);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new String[] { "/a", "/c" }, rows(main));

		click(main, "Clear All");
		assertEquals(0, rows(main).length);
	}

	@Test
	public void diaporamaAndLaunchShowEveryPathAndALongPressShowsOne() {
		Main main = start("/a,/b");
		click(main, "Diaporama");
		assertArrayEquals(new String[] { "/a", "/b" }, shown(shadowOf(main).getNextStartedActivityForResult()));
		// The Launch menu entry starts the same show as the button.
		Ui.choose(main, "Launch");
		assertArrayEquals(new String[] { "/a", "/b" }, shown(shadowOf(main).getNextStartedActivityForResult()));

		ListView l = list(main.getWindow().getDecorView());
		l.getOnItemLongClickListener().onItemLongClick(l, null, 1, 1);
		// A long press on a row asks, then shows only that path.
		assertEquals("Diapo this/b", answer(DialogInterface.BUTTON_POSITIVE));
		assertArrayEquals(new String[] { "/b" }, shown(shadowOf(main).getNextStartedActivityForResult()));
	}

	@Test
	public void menuOpensPreferencesAndExitFinishes() {
		Main main = start("");
		Ui.choose(main, "Preferences");
		assertEquals(Preferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		Ui.choose(main, "Exit");
		assertTrue(main.isFinishing());
	}
}
