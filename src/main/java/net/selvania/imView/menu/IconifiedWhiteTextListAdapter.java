/*
 * Feeds the long-press menu list. getCount and getItem read whatever list was last passed to
 * setListItems, and the item id is simply the position. getView builds a fresh IconifiedTextView
 * for the entry and turns its text black.
 */
package net.selvania.imView.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import net.selvania.imView.fileChooser.IconifiedTextView;

/**
 * Adapter of the long-press menu: one row an entry, with dark text for the white menu background.
 */
public class IconifiedWhiteTextListAdapter extends BaseAdapter {
	private final Context mContext;
	private List<IconifiedWhiteText> mItems = new ArrayList<IconifiedWhiteText>();

	public IconifiedWhiteTextListAdapter(Context context) {
		mContext = context;
	}

	public void setListItems(List<IconifiedWhiteText> lit) {
		// Keeps the caller's list itself, not a copy; nothing here tells the list view that the
		// data changed.
		mItems = lit;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call builds a new row view.
		IconifiedTextView row = new IconifiedTextView(mContext, mItems.get(position));
		row.setTextColor(Color.BLACK);
		return row;
	}
}
