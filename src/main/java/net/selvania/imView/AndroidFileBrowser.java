package net.selvania.imView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.selvania.imView.fileChooser.IconifiedText;
import net.selvania.imView.fileChooser.IconifiedTextListAdapter;
import net.selvania.imView.imaging.ImageOp;

/**
 * File browser for selecting images and directories.
 */
public class AndroidFileBrowser extends Activity implements AdapterView.OnItemLongClickListener {
	/**
	 * Rebuilt by every fill(); list positions index into it, with the current-directory row and,
	 * below root, the up-one-level row ahead of the files.
	 */
	private IconifiedTextListAdapter itla;

	private FrameLayout layout;

	private Handler mHandler = new Handler();

	protected ListAdapter mAdapter;

	private boolean mFinishedStart = false;

	protected ListView mList;

	private Runnable mRequestFocus = new Runnable() {
		public void run() {
			mList.focusableViewAvailable(mList);
		}
	};

	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			onListItemClick((ListView) parent, v, position, id);
		}
	};

	public enum DISPLAYMODE {
		ABSOLUTE, RELATIVE
	};

	final DISPLAYMODE displayMode = DISPLAYMODE.RELATIVE;

	File currentDirectory = new File("/");

	/**
	 * True while the long-click overlay is shown; short clicks on the file list are ignored during
	 * that time.
	 */
	boolean showMenu = false; // boolean representing degrade state
	IconifiedText currentSelection;
	File currentFileSelection;
	/**
	 * Seeded in onCreate with the requested paths that exist; selectCurrent and recurse add to it
	 * and remove from it.
	 */
	List<File> _selected = new ArrayList<File>(); // selection file array

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// The list must exist with id android.R.id.list before super restores the saved view state
		// into it.
		ensureList();
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		View emptyView = findViewById(android.R.id.empty);
		mList = (ListView) findViewById(android.R.id.list);
		if (mList == null) {
			throw new RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.list'");
		}
		if (emptyView != null) {
			mList.setEmptyView(emptyView);
		}
		mList.setOnItemClickListener(mOnClickListener);
		// The first content change has no adapter yet; later ones reapply the stored adapter to
		// the newly found list.
		if (mFinishedStart) {
			setListAdapter(mAdapter);
		}
		mList.setFastScrollEnabled(true);
		mList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// Posted so the focus request runs after the current layout pass.
		mHandler.post(mRequestFocus);
		mFinishedStart = true;
	}

	/**
	 * This method will be called when an item in the list is selected.
	 * 
	 * @param l The ListView where the click happened
	 * @param v The view that was clicked within the ListView
	 * @param position The position of the view in the list
	 * @param id The row id of the item that was clicked
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (!showMenu) {
			Log.i("FileBrowser", "ShortClick");
			final String selectedFileString = itla.get(position).getText();
			currentSelection = itla.get(position);
			currentFileSelection = currentSelection.getFile();

			// Matches the first row, which fill() labels as a space plus the directory path;
			// clicking it lists the same directory again.
			if (selectedFileString.equals(" " + currentDirectory.getAbsolutePath())) {
				browseTo(currentDirectory);
			} else if (selectedFileString.equals(getString(R.string.up_one_level))) {
				upOneLevel();
			} else {
				final File clickedFile = getFileAt(position);

				if (clickedFile != null) {
					browseTo(clickedFile);
				}
			}
		}
	}

	/**
	 * RELATIVE joins the current directory and the row text, e.g. "/sdcard" and "a.jpg" give
	 * "/sdcard/a.jpg"; at root, File collapses "//a.jpg" to "/a.jpg".
	 */
	private File getFileAt(int position) {
		File clickedFile = null;
		switch (displayMode) {
		case ABSOLUTE:
			clickedFile = new File(itla.get(position).getText());
			break;
		case RELATIVE:
			clickedFile = new File(currentDirectory.getAbsolutePath() + "/"
			    + itla.get(position).getText());
			break;
		}
		return clickedFile;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the overlay is shown, Back closes it instead of leaving the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && showMenu) {
			closeLongClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android .widget.AdapterView, android.view.View, int, long)
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Log.i("FileBrowser", "LongClick");
		showMenu = true;
		currentSelection = itla.get(position);
		// A long click resolves the file from the row text; a short click uses the file stored in
		// the entry.
		currentFileSelection = getFileAt(position);
		// Creating the overlay menu
		final BrowserMenu browserMenu = new BrowserMenu(this);
		browserMenu.setBackgroundDrawable(getResources().getDrawable(R.drawable.whitebox));

		// Creation of linearLayout
		final LinearLayout ll = new LinearLayout(this);
		// Parametrizing linear layout
		LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		// Filling linear layout
		ll.addView(browserMenu, menuParams);

		// Disabling interactions on files list
		this.mList.setFocusable(false);
		this.mList.setEnabled(false);
		this.mList.setLongClickable(false);
		this.mList.setClickable(false);
		browserMenu.requestFocus();

		// Small Menus parametrize
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		// Adding list to layout
		layout.addView(ll, params);

		return true;
	}

	/**
	 * Only call while the overlay is shown, since it removes child 1 of the frame.
	 */
	public void closeLongClick() {
		showMenu = false;
		layout.removeViewAt(1);
		this.mList.setFocusable(true);
		this.mList.setEnabled(true);
		this.mList.setLongClickable(true);
		this.mList.setClickable(true);
	}

	/**
	 * Ensures the list view has been created before Activity starts the first time.
	 */
	private void ensureList() {
		// Idempotent; the first call builds the frame with the list as child 0, and setContentView
		// then triggers onContentChanged.
		if (mList != null) {
			return;
		}
		mList = new ListView(this);
		// Needed because onContentChanged looks the list up by this id and throws if it is absent.
		mList.setId(android.R.id.list); // Important for having a list to fill the FrameLayout !!!!

		layout = new FrameLayout(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER_HORIZONTAL);
		layout.addView(mList, params);
		setContentView(layout);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Intent data = getIntent();
		// Input is a String array under the R.string.File key, while finishSelection returns a
		// single String under the same key.
		final String[] dir = data.getExtras().getStringArray(getString(R.string.File));

		for (String s : dir) {
			File f = new File(s);
			if (f.exists())
				_selected.add(f);
		}

		// Listing goes through setListAdapter, which creates the list view on first use.
		browseToRoot();

		//Register listener long click
		this.getListView().setOnItemLongClickListener(this);

		// Static, so the icon is shared by every IconifiedText.
		IconifiedText.SelectedIcon = getResources().getDrawable(R.drawable.ticked);
	}

	private void browseToRoot() {
		browseTo(new File("/"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuItem finish = menu.add("Finish");
		finish.setIcon(getResources().getDrawable(R.drawable.validatefolder));
		final MenuItem cancel = menu.add("Cancel");
		cancel.setIcon(getResources().getDrawable(R.drawable.delete));
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by title, so these strings must equal the ones added in
		// onCreateOptionsMenu.
		if ("Finish".equals(item.getTitle())) {
			finishSelection();
			return true;
		} else if ("Cancel".equals(item.getTitle())) {
			Intent intent = getIntent();
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void upOneLevel() {
		// Root has no parent, so the call does nothing there.
		if (currentDirectory.getParent() != null)
			this.browseTo(currentDirectory.getParentFile()); // browseTo take dir as param
	}

	/**
	 * A directory is listed; anything else is probed as an image and, if it decodes, toggles
	 * currentSelection, which the caller must already have set.
	 */
	void browseTo(final File aDirectory) {
		if (displayMode == DISPLAYMODE.RELATIVE)
			this.setTitle(aDirectory.getAbsolutePath() + " :: " + this.getString(R.string.app_name));
		if (aDirectory.isDirectory()) {
			this.currentDirectory = aDirectory;
			fill(aDirectory.listFiles());
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the bounds are decoded, so no pixel memory is allocated; outWidth stays at or
			// below zero for unreadable or non-image files.
			options.inJustDecodeBounds = true;
			try {
				ImageOp.decode(aDirectory, options);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			if (options.outWidth <= 0)//Unrecognized image file format
				Main.showToast(R.drawable.sad, "Not an image", this);
			else {
				selectCurrent();
			}
		}
	}

	public void openFile(File aFile) {
		Intent intent = new Intent(this, Diapo.class);
		intent.putExtra(this.getString(R.string.File), new String[] { aFile.getAbsolutePath() });

		// Request code 1, the same code the overlay's Diaporama action uses.
		startActivityForResult(intent, 1);
	}

	/**
	 * listFiles returns null for unreadable paths; that gives an empty listing with only the
	 * header rows.
	 */
	private void fill(File[] files) {
		// Unreadable directories give no listing
		if (files == null)
			files = new File[0];

		List<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();
		directoryEntries.clear();

		// Add the "." == "current directory"
		directoryEntries.add(new IconifiedText(" " + currentDirectory.getAbsolutePath(), getResources().getDrawable(R.drawable.step), currentDirectory));
		// and the ".." == 'Up one level'
		if (currentDirectory.getParent() != null)
			directoryEntries.add(new IconifiedText(getString(R.string.up_one_level), getResources().getDrawable(R.drawable.uponelevel), currentDirectory.getParentFile()));

		// Folders first, then files, each sorted by name
		java.util.Arrays.sort(files, new Comparator<File>() {
			public int compare(File object1, File object2) {
				if (object1.isDirectory())
					return (object2.isDirectory()) ? object1.getName().compareTo(object2.getName()) : -1;
				else
					return (object2.isDirectory()) ? 1 : object1.getName().compareTo(object2.getName());
			}
		});
		itla = new IconifiedTextListAdapter(this, directoryEntries, files);

		this.setListAdapter(itla);
	}

	public void setListAdapter(ListAdapter adapter) {
		synchronized (this) {
			ensureList();
			mAdapter = adapter;
			mList.setAdapter(adapter);
		}
	}

	public void setSelection(int position) {
		mList.setSelection(position);
	}

	/**
	 * Get the position of the currently selected list item.
	 */
	public int getSelectedItemPosition() {
		return mList.getSelectedItemPosition();
	}

	/**
	 * Get the row id of the currently selected list item.
	 */
	public long getSelectedItemId() {
		return mList.getSelectedItemId();
	}

	/**
	 * Get the activity's list view widget.
	 */
	public ListView getListView() {
		ensureList();
		return mList;
	}

	/**
	 * Get the ListAdapter associated with this activity's ListView.
	 */
	public ListAdapter getListAdapter() {
		return mAdapter;
	}

	public void selectCurrent() {
		// Flips the flag on the entry and mirrors it in _selected.
		final boolean selected = !currentSelection.isSelected();
		currentSelection.setSelected(selected);
		((BaseAdapter) this.getListAdapter()).notifyDataSetChanged();
		if (selected)
			_selected.add(currentFileSelection);
		else
			_selected.remove(currentFileSelection);
	}

	public void finishSelection() {
		// Each path is followed by ';', e.g. "/a.jpg;/pics;"; an empty selection yields "".
		final StringBuilder sb = new StringBuilder();
		for (final File f : _selected)
			sb.append(f.getAbsolutePath()).append(';');
		final Intent intent = getIntent();
		intent.putExtra(this.getString(R.string.File), sb.toString());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * When adding, puts the directory and every subdirectory into _selected; when removing, drops
	 * the directory and all of its entries, then descends into subdirectories.
	 */
	public void recurse(File file, boolean recursionAddRemove) {
		if (!recursionAddRemove) {
			currentSelection.setSelected(recursionAddRemove);
			_selected.remove(file);
			// The filter removes each visited entry from _selected as a side effect and keeps only
			// directories for descent. A directory that can't be listed gives null and is not
			// descended.
			File[] subdirectories = file.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					_selected.remove(pathname);
					return pathname.isDirectory();
				}
			});
			if (subdirectories != null)
				for (File f : subdirectories)
					recurse(f, recursionAddRemove);
			((BaseAdapter) this.getListAdapter()).notifyDataSetChanged();
		} else {
			currentSelection.setSelected(recursionAddRemove);
			_selected.add(file);
			File[] subdirectories = file.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});
			if (subdirectories != null)
				for (File f : subdirectories)
					recurse(f, recursionAddRemove);
			((BaseAdapter) this.getListAdapter()).notifyDataSetChanged();
		}
	}

	public boolean isSelected(File currentFile) {
		return _selected.contains(currentFile);
	}

	private final class MenuDialog extends Dialog {
		private MenuDialog(Context context) {
			super(context);

		}
	}
}
