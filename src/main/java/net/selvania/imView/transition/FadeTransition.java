/*
 * Cross-fades over 16 steps: each call builds a Runnable that raises the overlay's alpha while
 * lowering the main image's, and places the overlay at scale xx, offset by dix and diy.
 */
package net.selvania.imView.transition;

import android.graphics.Matrix;
import android.view.View;

import net.selvania.imView.Diapo;
import net.selvania.imView.imaging.ImageMath;

public class FadeTransition implements Transition {

	@Override
	public int getNbSteps() {
		return 16;
	}

	@Override
	public Runnable doFade(final int step, float zoom, float tx, float ty, final Diapo im, float xx, float dix,
			float diy) {
		// Both matrices are built when doFade is called; the Runnable only applies them.
		final Matrix matrix = new Matrix();
		final Matrix imageMatrix = im.getMatrix(tx, ty, zoom, im.getBmImg());
		matrix.reset();
		matrix.setScale(xx, xx);
		matrix.postTranslate(dix, diy);
		return new Runnable() {
			@Override
			public void run() {
				im.overlay.setVisibility(View.VISIBLE);
				// At step 8 both views get alpha 128, so they blend evenly.
				im.overlay.setAlpha(ImageMath.clamp(step << 4));
				im.overlay.setImageMatrix(matrix);

				int imageAlpha = (16 - step) << 4;
				im.image.setAlpha(ImageMath.clamp(imageAlpha));
				im.image.setImageMatrix(imageMatrix);
			}
		};
	}
}
