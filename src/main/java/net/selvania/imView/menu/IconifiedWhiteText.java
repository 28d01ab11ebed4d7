package net.selvania.imView.menu;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class IconifiedWhiteText implements Comparable<IconifiedWhiteText> {
	/**
	 * Shared overlay layered over the icon of every selected item. It must be set before getIcon
	 * is called on a selected item.
	 */
	public static Drawable SelectedIcon;
	/**
	 * Internal storage for the text.
	 */
	private String mText = "";

	/**
	 * Internal storage for the icon image.
	 */
	private Drawable mIcon;
	private boolean selected = false;

	/**
	 * Creates a new IconifiedWhiteText with given text and Icon.
	 * 
	 * @param text
	 *            the text to show for this item.
	 * @param bullet
	 *            the Drawable to show left of the text.
	 */
	public IconifiedWhiteText(String text, Drawable bullet) {
		mIcon = bullet;
		mText = text;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public Drawable getIcon() {
		// When the item is selected, a new LayerDrawable is created on every call.
		return selected ? new LayerDrawable(new Drawable[] { mIcon, SelectedIcon }) : mIcon;
	}

	public int compareTo(IconifiedWhiteText other) {
		// Orders items by String natural order, which is case-sensitive. A null text throws
		// IllegalArgumentException.
		if (mText != null) {
			return mText.compareTo(other.getText());
		} else {
			throw new IllegalArgumentException();
		}
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return this.selected;
	}
}
