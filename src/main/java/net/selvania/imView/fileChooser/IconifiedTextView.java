/*
 * Builds one horizontal list row from an IconifiedWhiteText: an ImageView holding the item's icon,
 * then a TextView holding its text, both sized to their content. The constructor creates the two
 * child views. The three setters later change the icon, the text or the text colour by writing
 * straight to those views.
 */
package net.selvania.imView.fileChooser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.selvania.imView.menu.IconifiedWhiteText;

/**
 * A list row: the item's icon left of its text.
 */
public class IconifiedTextView extends LinearLayout {
	private TextView mText;
	private ImageView mIcon;

	public IconifiedTextView(Context context, IconifiedWhiteText aIconifiedText) {
		super(context);
		this.setOrientation(HORIZONTAL);

		mIcon = new ImageView(context);
		mIcon.setImageDrawable(aIconifiedText.getIcon());
		// left, top, right, bottom
		mIcon.setPadding(0, 2, 5, 0);
		// Added before the text, so in the horizontal layout the icon sits on the left; its
		// padding leaves five pixels before the text and drops it two pixels from the top.
		addView(mIcon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mText = new TextView(context);
		mText.setText(aIconifiedText.getText());
		addView(mText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setText(String words) {
		mText.setText(words);
	}

	public void setIcon(Drawable bullet) {
		mIcon.setImageDrawable(bullet);
	}

	public void setTextColor(int color) {
		mText.setTextColor(color);
	}
}
