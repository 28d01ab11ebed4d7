package net.selvania.imView.fileChooser;

import android.graphics.drawable.Drawable;

import java.io.File;

import net.selvania.imView.menu.IconifiedWhiteText;

/**
 * A row of the file browser: an IconifiedWhiteText that also holds its File.
 */
public class IconifiedText extends IconifiedWhiteText {
	private final File mFile;

	public IconifiedText(String text, Drawable bullet, File file) {
		super(text, bullet);
		mFile = file;
	}

	public File getFile() {
		return mFile;
	}
}
