/*
 * Tests AndroidFileBrowser, the picker that lists a folder, ticks images and returns them. open()
 * starts it with the paths to pre-tick in the "File" extra. The helpers read rows through its
 * IconifiedTextListAdapter, tap rows found by their text, and open the long-press BrowserMenu,
 * which sits inside the list's FrameLayout. walkTo navigates as a user would, so each test reaches
 * its temporary folder. walkTo, tap and row are static and MainTest uses them too.
 */
package net.selvania.imView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import net.selvania.imView.fileChooser.IconifiedTextListAdapter;
import net.selvania.imView.menu.IconifiedWhiteText;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static AndroidFileBrowser open(String... paths) {
		// An empty call passes an empty array, so nothing starts ticked.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidFileBrowser.class).putExtra("File", paths);
		return Robolectric.buildActivity(AndroidFileBrowser.class, intent).setup().get();
	}

	static IconifiedTextListAdapter rows(AndroidFileBrowser b) {
		return (IconifiedTextListAdapter) b.getListAdapter();
	}

	static List<String> texts(AndroidFileBrowser b) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows(b).getCount(); i++)
			texts.add(rows(b).get(i).getText());
		return texts;
	}

	static int row(AndroidFileBrowser b, String text) {
		int row = texts(b).indexOf(text);
		assertTrue("no row " + text, row >= 0);
		return row;
	}

	static void tap(AndroidFileBrowser b, int position) {
		// No view is passed; the position doubles as the row id.
		b.getListView().performItemClick(null, position, position);
	}

	/** Taps the up rows to the root, then the rows down to dir, as a user would. */
	static void walkTo(AndroidFileBrowser b, File dir) {
		// Climbs through ".." until the directory has no parent, then taps each path segment. For
		// example "/tmp/x/list" loses its leading slash and splits into tmp, x and list.
		while (b.currentDirectory.getParent() != null)
			tap(b, row(b, ".."));
		for (String p : dir.getAbsolutePath().substring(1).split("/"))
			tap(b, row(b, p));
		assertEquals(dir.getAbsoluteFile(), b.currentDirectory);
	}

	static BrowserMenu longPress(AndroidFileBrowser b, String text) {
		ListView list = b.getListView();
		// Calls the listener directly. The menu is then taken as the first child of the
		// LinearLayout at index 1 of the list's parent frame, so a change to that layout breaks
		// every menu helper.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row(b, text), 0);
		FrameLayout frame = (FrameLayout) list.getParent();
		return (BrowserMenu) ((LinearLayout) frame.getChildAt(1)).getChildAt(0);
	}

	static List<String> actions(BrowserMenu menu) {
		List<String> actions = new ArrayList<String>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			actions.add(((IconifiedWhiteText) menu.getAdapter().getItem(i)).getText());
		return actions;
	}

	static void choose(AndroidFileBrowser b, String text, String action) {
		BrowserMenu menu = longPress(b, text);
		int i = actions(menu).indexOf(action);
		assertTrue("no action " + action, i >= 0);
		// Clicks the action by its index in the menu adapter.
		menu.performItemClick(null, i, i);
	}

	static Drawable.ConstantState icon(AndroidFileBrowser b, String text) {
		return rows(b).get(row(b, text)).getIcon().getConstantState();
	}

	static Drawable.ConstantState drawable(int id) {
		// getDrawable gives a new Drawable on each call, but drawables of one resource share a
		// ConstantState, so assertSame on those compares the resources.
		return RuntimeEnvironment.getApplication().getResources().getDrawable(id).getConstantState();
	}

	@Test
	public void listsFoldersFirstThenFilesByNameWithIconsByEndingAndThumbnails() throws Exception {
		File dir = tmp.newFolder("list");
		new File(dir, "b").mkdir();
		new File(dir, "a").mkdir();
		for (String name : new String[] { "u.txt", "v.MP4", "w.mp3", "x.zip", "y.html" })
			new File(dir, name).createNewFile();
		Ui.picture(dir, "z.png", 200, 100, Color.RED);

		AndroidFileBrowser b = open();
		// Row 0 is a header: a space, then the current path; the root has no ".." row.
		assertEquals(" /", rows(b).get(0).getText());
		assertFalse(texts(b).contains(".."));
		walkTo(b, dir);
		// Folders come first in name order ("a" before "b", though "b" was made first), then files
		// by name.
		assertEquals(Arrays.asList(" " + dir.getAbsolutePath(), "..", "a", "b", "u.txt", "v.MP4", "w.mp3", "x.zip",
				"y.html", "z.png"), texts(b));
		assertSame(drawable(R.drawable.folder), icon(b, "a"));
		assertSame(drawable(R.drawable.text), icon(b, "u.txt"));
		// The ending is matched regardless of case: "v.MP4" gets the video icon.
		assertSame(drawable(R.drawable.video2), icon(b, "v.MP4"));
		assertSame(drawable(R.drawable.audio), icon(b, "w.mp3"));
		assertSame(drawable(R.drawable.packed), icon(b, "x.zip"));
		assertSame(drawable(R.drawable.webtext), icon(b, "y.html"));

		long end = System.currentTimeMillis() + 5000;
		// The PNG first shows the generic image icon until a thumbnail replaces it, so this polls
		// the looper for up to five seconds.
		while (icon(b, "z.png") == drawable(R.drawable.image) && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		Drawable thumb = rows(b).get(row(b, "z.png")).getIcon();
		assertEquals(24, thumb.getIntrinsicWidth());
		Bitmap pixels = ((BitmapDrawable) thumb).getBitmap();
		assertEquals(Color.RED, pixels.getPixel(0, 0));

		tap(b, row(b, "a"));
		assertEquals(new File(dir, "a"), b.currentDirectory);
		// Tapping the header row leaves the directory unchanged.
		tap(b, 0);
		assertEquals(new File(dir, "a"), b.currentDirectory);
		tap(b, row(b, ".."));
		assertEquals(dir, b.currentDirectory);
	}

	@Test
	public void tapTicksAnImageUntilTappedAgainAndRefusesOtherFiles() throws Exception {
		File picked = Ui.picture(tmp.getRoot(), "picked.jpg", 40, 30, Color.GREEN);
		File image = Ui.picture(tmp.getRoot(), "image.png", 40, 30, Color.BLUE);
		new File(tmp.getRoot(), "notes.txt").createNewFile();
		// The missing path is dropped, so only the existing picture starts ticked.
		AndroidFileBrowser b = open(picked.getPath(), "/no/such/file");
		walkTo(b, tmp.getRoot());
		assertTrue(rows(b).get(row(b, "picked.jpg")).isSelected());
		assertEquals(Arrays.asList(picked), b._selected);

		tap(b, row(b, "image.png"));
		assertTrue(rows(b).get(row(b, "image.png")).isSelected());
		tap(b, row(b, "notes.txt"));
		// A non-image is refused with a toast and stays unticked.
		assertNotNull(Ui.find(ShadowToast.getLatestToast().getView(), "Not an image"));
		assertFalse(rows(b).get(row(b, "notes.txt")).isSelected());
		// _selected keeps ticking order, and a second tap removes the entry.
		assertEquals(Arrays.asList(picked, image), b._selected);
		tap(b, row(b, "image.png"));
		assertFalse(rows(b).get(row(b, "image.png")).isSelected());
		assertEquals(Arrays.asList(picked), b._selected);
	}

	@Test
	public void finishReturnsTheSelectionJoinedBySemicolonsAndCancelReturnsNothing() throws Exception {
		File one = Ui.picture(tmp.getRoot(), "one.png", 10, 10, Color.RED);
		File two = Ui.picture(tmp.getRoot(), "two.png", 10, 10, Color.RED);
		AndroidFileBrowser b = open(one.getPath(), two.getPath());
		Ui.choose(b, "Finish");
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		// Every path is followed by a semicolon, the last one included.
		assertEquals(one.getPath() + ";" + two.getPath() + ";", shadowOf(b).getResultIntent().getStringExtra("File"));

		AndroidFileBrowser cancelled = open(one.getPath());
		Ui.choose(cancelled, "Cancel");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void longPressMenuOffersTheActionsOfTheRowAndBackClosesIt() throws Exception {
		File dir = tmp.newFolder("menu");
		File pic = Ui.picture(dir, "pic.png", 10, 10, Color.RED);
		AndroidFileBrowser b = open();
		walkTo(b, tmp.getRoot());
		assertEquals(Arrays.asList("Finish", "Select", "Browse", "Recurse", "Diaporama"), actions(longPress(b, "menu")));
		ShadowLooper.idleMainLooper();
		// Back while the menu holds the focus closes the menu and leaves the activity running: the
		// frame is back to the list alone.
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(b.isFinishing());
		assertEquals(1, ((FrameLayout) b.getListView().getParent()).getChildCount());
		// The activity's own Back, when the menu does not hold the focus, closes the menu too.
		longPress(b, "menu").clearFocus();
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(b.isFinishing());
		assertEquals(1, ((FrameLayout) b.getListView().getParent()).getChildCount());

		choose(b, "menu", "Browse");
		assertEquals(dir, b.currentDirectory);
		// A file offers Show in place of Browse and Recurse.
		assertEquals(Arrays.asList("Finish", "Select", "Show", "Diaporama"), actions(longPress(b, "pic.png")));
		b.closeLongClick();
		choose(b, "pic.png", "Select");
		assertTrue(rows(b).get(row(b, "pic.png")).isSelected());
		// Once ticked, the second action reads Unselect.
		assertEquals("Unselect", actions(longPress(b, "pic.png")).get(1));
		b.closeLongClick();
		choose(b, "pic.png", "Unselect");
		assertFalse(rows(b).get(row(b, "pic.png")).isSelected());

		choose(b, "pic.png", "Show");
		Intent show = shadowOf(b).getNextStartedActivity();
		assertArrayEquals(new String[] { pic.getPath() }, show.getStringArrayExtra("File"));
		choose(b, "pic.png", "Diaporama");
		// Diaporama on a file starts Diapo with the file's folder, not the file.
		Intent folder = shadowOf(b).getNextStartedActivity();
		assertEquals(Diapo.class.getName(), folder.getComponent().getClassName());
		assertArrayEquals(new String[] { dir.getPath() }, folder.getStringArrayExtra("File"));

		choose(b, "pic.png", "Select");
		choose(b, "pic.png", "Finish");
		assertEquals(pic.getPath() + ";", shadowOf(b).getResultIntent().getStringExtra("File"));
	}

	@Test
	public void recurseTicksTheFolderAndItsSubfoldersAndASecondRecurseUnticksThem() throws Exception {
		File top = tmp.newFolder("top");
		File s1 = new File(top, "s1");
		s1.mkdir();
		File top2 = tmp.newFolder("top2");
		new File(top2, "s1").mkdir();
		new File(top2, "s2").mkdir();
		AndroidFileBrowser b = open();
		walkTo(b, tmp.getRoot());

		choose(b, "top", "Recurse");
		assertTrue(rows(b).get(row(b, "top")).isSelected());
		// Recurse ticks the folder, then its subfolder; a second Recurse empties the selection.
		assertEquals(Arrays.asList(top, s1), b._selected);
		choose(b, "top", "Recurse");
		assertFalse(rows(b).get(row(b, "top")).isSelected());
		assertTrue(b._selected.isEmpty());

		choose(b, "top2", "Recurse");
		assertTrue(rows(b).get(row(b, "top2")).isSelected());
		assertEquals(3, b._selected.size());

		// A folder that can no longer be listed is ticked alone.
		File gone = tmp.newFolder("gone");
		// Relies on the header tap listing the directory again, so the new folder gets a row for
		// longPress to find.
		tap(b, 0);
		BrowserMenu menu = longPress(b, "gone");
		// Deleted after the menu opened and before the action runs, so Recurse meets a folder it
		// cannot list.
		gone.delete();
		menu.performItemClick(null, actions(menu).indexOf("Recurse"), 0);
		assertTrue(rows(b).get(row(b, "gone")).isSelected());
		assertTrue(b._selected.contains(gone));
	}

	static List<Thread> thumbWorkers(List<Thread> before) {
		List<Thread> workers = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("ThumbThread") && !before.contains(t))
				workers.add(t);
		return workers;
	}

	@Test
	public void theThumbnailWorkerEndsWhenItsFolderIsLeftOrTheBrowserCloses() throws Exception {
		File dir = tmp.newFolder("thumbs");
		Ui.picture(dir, "p.png", 20, 20, Color.RED);
		List<Thread> before = thumbWorkers(new ArrayList<Thread>());
		ActivityController<AndroidFileBrowser> c = Robolectric.buildActivity(AndroidFileBrowser.class,
				new Intent(RuntimeEnvironment.getApplication(), AndroidFileBrowser.class).putExtra("File", new String[0])).setup();
		AndroidFileBrowser b = c.get();
		walkTo(b, dir);
		tap(b, row(b, ".."));
		// Leaving the folder and entering it again may start a second worker; within two seconds
		// only one may remain.
		tap(b, row(b, "thumbs"));
		ShadowLooper.idleMainLooper();
		long end = System.currentTimeMillis() + 2000;
		while (thumbWorkers(before).size() > 1 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		List<Thread> workers = thumbWorkers(before);
		assertEquals(1, workers.size());
		// Destroying the browser must end the remaining worker; join waits up to two seconds.
		c.pause().stop().destroy();
		workers.get(0).join(2000);
		assertFalse(workers.get(0).isAlive());
	}
}
