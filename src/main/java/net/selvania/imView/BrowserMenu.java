/*
 * Floating action list shown over the file browser after a long press. It is built from the
 * browser's currentSelection and currentFileSelection, so both must be set before construction.
 * Its entries depend on the selection state and on whether the file is a directory, and a clicked
 * row is matched by its label text. Each click calls back into the browser and then closes the
 * overlay through closeLongClick; Back closes it too.
 */
package net.selvania.imView;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.selvania.imView.menu.IconifiedWhiteText;
import net.selvania.imView.menu.IconifiedWhiteTextListAdapter;

public class BrowserMenu extends ListView implements AdapterView.OnItemLongClickListener {

	/**
	 * List of iconifiedItems
	 */
	private List<IconifiedWhiteText> directoryEntries = new ArrayList<IconifiedWhiteText>();

	/**
	 * Access to main Activity
	 */
	private final AndroidFileBrowser c;

	public BrowserMenu(AndroidFileBrowser c) {
		super(c);
		this.c = c;

		AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);

		directoryEntries.add(new IconifiedWhiteText("Finish", getResources().getDrawable(R.drawable.validatefolder)));
		// A ticked entry offers Unselect, otherwise Select; both call selectCurrent, which flips
		// the state.
		if (c.currentSelection.isSelected()) //Selection state: Unselect - Delete list
			directoryEntries.add(new IconifiedWhiteText("Unselect", getResources().getDrawable(R.drawable.delete)));
		else
			directoryEntries.add(new IconifiedWhiteText("Select", getResources().getDrawable(R.drawable.tickedbig)));
		// Directories get Browse plus Recurse, whose icon shows whether a recursive pass will add
		// or remove; files get Show instead.
		if (c.currentFileSelection.isDirectory()) { //Directory selected - Open directory
			directoryEntries.add(new IconifiedWhiteText("Browse", getResources().getDrawable(R.drawable.folder)));
			if (c.currentSelection.isSelected())
				directoryEntries.add(new IconifiedWhiteText("Recurse", getResources().getDrawable(R.drawable.recursestop)));
			else
				directoryEntries.add(new IconifiedWhiteText("Recurse", getResources().getDrawable(R.drawable.recurse)));
		} //Image selected - Open image
		else
			directoryEntries.add(new IconifiedWhiteText("Show", getResources().getDrawable(R.drawable.showimage)));

		directoryEntries.add(new IconifiedWhiteText("Diaporama", getResources().getDrawable(R.drawable.diapo)));

		final IconifiedWhiteTextListAdapter itla = new IconifiedWhiteTextListAdapter(this.c);
		itla.setListItems(directoryEntries);
		this.setAdapter(itla);

		// We set some paddings around the View, in order to show that this
		// is actually a floating view
		this.setPadding(10, 0, 10, 0);
	}

	public ListView getListView() {
		return this;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Log.i("FileBrowser", "LongClick");
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back removes the overlay and re-enables the file list, and returning true consumes the
		// key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i("BrowserMenu", "Back Key < ----------------");
			c.closeLongClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.i("FileBrowser", "ShortClick");
		final String selectedFileString = directoryEntries.get(position).getText();
		// Labels are compared exactly against those added in the constructor, so renaming one
		// there needs the same change here.
		if (selectedFileString.equals("Select"))
			c.selectCurrent();
		else if (selectedFileString.equals("Recurse"))
			c.recurse(c.currentSelection.getFile(), !c.currentSelection.isSelected());
		else if (selectedFileString.equals("Finish"))
			c.finishSelection();
		else if (selectedFileString.equals("Unselect"))
			c.selectCurrent();
		else if (selectedFileString.equals("Show"))
			c.openFile(c.currentFileSelection);
		else if (selectedFileString.equals("Diaporama"))
		{
			// The slideshow opens on the entry's parent directory, not the entry itself.
			Intent intent = new Intent(c, Diapo.class);
			intent.putExtra(c.getString(R.string.File), new String[] { c.currentFileSelection.getParent() });

			c.startActivityForResult(intent, 1);
		}
		else if (selectedFileString.equals("Browse")) {
			// Same rule as the browser's getFileAt: in RELATIVE mode "/sdcard" and the label
			// "photos" give "/sdcard/photos".
			File clickedFile = null;
			switch (c.displayMode) {
			case ABSOLUTE:
				clickedFile = new File(c.currentSelection.getText());
				break;
			case RELATIVE:
				clickedFile = new File(c.currentDirectory.getAbsolutePath() + "/"
				    + c.currentSelection.getText());
				break;
			}
			if (clickedFile != null)
				c.browseTo(clickedFile);
		}

		// Runs after every label, even when no branch matched; closeLongClick drops the layout
		// child at index 1, this overlay's wrapper.
		c.closeLongClick();
	}

	/* (non-Javadoc)
	 * @see android.view.View#performItemClick(android.view.View, int, long)
	 */
	@Override
	public boolean performItemClick(View view, int position, long id) {
		// The label action and overlay removal run before the default click dispatch.
		onListItemClick(this, view, position, id);
		return super.performItemClick(view, position, id);
	}

}
