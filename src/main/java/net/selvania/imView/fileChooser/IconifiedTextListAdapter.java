package net.selvania.imView.fileChooser;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import net.selvania.imView.AndroidFileBrowser;
import net.selvania.imView.R;
import net.selvania.imView.imaging.ImageOp;

/**
 * Items are the directory entries first, then one null slot per file. A slot's IconifiedText is
 * built on first access by get().
 */
public class IconifiedTextListAdapter extends BaseAdapter {
	/** Remember our context so we can use it when constructing views. */
	private final AndroidFileBrowser browser;
	private List<IconifiedText> mItems = new ArrayList<IconifiedText>();
	private final ImageOp op;

	private final File files[];
	/**
	 * Number of leading directory entries. An item at position p maps to files[p - offset].
	 */
	private final int offset;

	Stack<IconifiedText> stack = new Stack<IconifiedText>();

	public IconifiedTextListAdapter(AndroidFileBrowser browser, List<IconifiedText> directoryEntries, File files[]) {
		this.browser = browser;
		this.op = new ImageOp(browser.getWindowManager());
		this.files = files;
		offset = directoryEntries.size();
		IMAGE = browser.getResources().getDrawable(R.drawable.image);
		NOIMAGE = browser.getResources().getDrawable(R.drawable.noimage);
		FOLDER = browser.getResources().getDrawable(R.drawable.folder);
		WEB = browser.getResources().getDrawable(R.drawable.webtext);
		ZIP = browser.getResources().getDrawable(R.drawable.packed);
		AUDIO = browser.getResources().getDrawable(R.drawable.audio);
		MOVIE = browser.getResources().getDrawable(R.drawable.video2);
		TEXT = browser.getResources().getDrawable(R.drawable.text);
		_IMAGE = browser.getResources().getStringArray(R.array.fileEndingImage);
		_WEB = browser.getResources().getStringArray(R.array.fileEndingWebText);
		_ZIP = browser.getResources().getStringArray(R.array.fileEndingPackage);
		_AUDIO = browser.getResources().getStringArray(R.array.fileEndingAudio);
		_MOVIE = browser.getResources().getStringArray(R.array.fileEndingMovie);

		for (IconifiedText it : directoryEntries) {
			mItems.add(it);
		}
		// Null placeholders so getCount() includes files before their items are built.
		mItems.addAll(Arrays.asList(new IconifiedText[files.length]));
	}

	final Drawable IMAGE, NOIMAGE, FOLDER;
	final Drawable WEB, ZIP, AUDIO, MOVIE, TEXT;
	private final String[] _IMAGE;
	private final String[] _WEB;
	private final String[] _ZIP;
	private final String[] _AUDIO;
	private final String[] _MOVIE;
	private Thread thread;

	/**
	 * Builds the item for a file and picks its icon from the name's ending. Image files are also
	 * queued for a background thumbnail.
	 */
	private IconifiedText getIconMime(File currentFile) {
		Drawable currentIcon = TEXT;
		final IconifiedText res = new IconifiedText(currentFile.getName(), currentIcon, currentFile);
		if (browser.isSelected(currentFile)) {
			res.setSelected(true);
		}
		if (currentFile.isDirectory()) {
			currentIcon = FOLDER;
		} else {
			String fileName = currentFile.getName();

			/* Determine the icon for the file */
			if (checkEndsWithInStringArray(fileName, _IMAGE)) {
				currentIcon = IMAGE;
				// Only one worker thread per adapter. It is started lazily by the first image
				// file.
				if (thread == null) {
					Log.i("ICON", "Start Thread");
					// The Handler binds to the thread running getIconMime, so notifyDataSetChanged
					// is posted back to that thread rather than run on the worker.
					final Handler handler = new Handler();
					thread = new Thread(new Runnable() {
						public void run() {
							Log.i("ICON", "Thread Started");
							for (;;) {
								boolean empty = stack.empty();
								if (!empty) {
									while (!stack.empty()) {
										IconifiedText pop = stack.pop();
										Log.i("ICON", "Thread Generate " + pop.getText());
										try {
											pop.setIcon(op.loadImageMini(pop.getFile(), 24));
											handler.post(new Runnable() {
												public void run() {
													IconifiedTextListAdapter.this.notifyDataSetChanged();
												}
											});
										} catch (Exception e) {
											// Any failure while loading the thumbnail falls back
											// to the NOIMAGE icon.
											pop.setIcon(NOIMAGE);
										}
									}
								}
								try {
									// Polls the stack every 100 ms. An interrupt ends the loop.
									Thread.sleep(100);
								} catch (InterruptedException e) {
									break;
								}
								if (Thread.currentThread().isInterrupted()) {
									break;
								}
								// So does leaving this listing or closing the browser.
								if (browser.getListAdapter() != IconifiedTextListAdapter.this
										|| browser.isDestroyed()) {
									break;
								}
							}
						}
					}, "ThumbThread");
					thread.start();
				}
			} else if (checkEndsWithInStringArray(fileName, _WEB)) {
				currentIcon = WEB;
			} else if (checkEndsWithInStringArray(fileName, _ZIP)) {
				currentIcon = ZIP;
			} else if (checkEndsWithInStringArray(fileName, _AUDIO)) {
				currentIcon = AUDIO;
			} else if (checkEndsWithInStringArray(fileName, _MOVIE)) {
				currentIcon = MOVIE;
			} else {
				currentIcon = TEXT;
			}
		}
		res.setIcon(currentIcon);
		// A stack, so the most recently requested image is thumbnailed first. It is queued only
		// once its icon is set, so the worker's thumbnail is not overwritten.
		if (currentIcon == IMAGE)
			stack.add(res);
		return res;
	}

	private boolean checkEndsWithInStringArray(String checkItsEnd, String[] fileEndings) {
		for (String aEnd : fileEndings) {
			// Only the lowercased file name is compared, so the configured endings have to be
			// lower case to match.
			if (checkItsEnd.toLowerCase().endsWith(aEnd))
				return true;
		}
		return false;
	}

	public void addItem(IconifiedText it) {
		mItems.add(it);
	}

	public void setListItems(List<IconifiedText> lit) {
		mItems = lit;
	}

	/** @return The number of items in the list */
	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return get(position);
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	/** Use the array index as a unique id. */
	public long getItemId(int position) {
		return position;
	}

	/** @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup) */
	public View getView(int position, View convertView, ViewGroup parent) {
		IconifiedTextView btv;
		/* if convertView is not null we can reuse iT by updating its data, otherwise
		 * we create a new object */
		if (convertView == null) {
			// No reusable btv, so we just create a new item and get the data
			btv = new IconifiedTextView(browser, get(position));
		} else {
			// reuse a given btv, so we just set the new data
			btv = (IconifiedTextView)convertView;
			btv.setText(get(position).getText());
			Drawable icon = get(position).getIcon();
			btv.setIcon(icon);
		}
		btv.setFocusable(false);
		return btv;
	}

	public IconifiedText get(int position) {
		IconifiedText it = mItems.get(position);
		// A null slot means the file's item hasn't been built yet. It is built once and cached in
		// mItems.
		if (it == null) {
			File file = files[position - offset];
			it = getIconMime(file);
			mItems.set(position, it);
		}
		return it;
	}

} // END CLASS DEFINITION IconifiedTextListAdapter
