/*
 * Decodes picture files into bitmaps sized for the device screen and precomputes picture-change
 * effects as full frames of ARGB ints. randomOp or chooseOp picks one effect method. Each effect
 * takes the old and new pictures as row-major int arrays with their sizes, fits both inside the
 * screen size captured at construction, and writes nbSteps frames of width*height pixels one after
 * another into res. Fitting keeps each picture's shape and leaves black bars. Pixels outside a
 * picture read as opaque black, and each effect uses that value to tell picture from border. The
 * loaders read a file's size first, then decode it again with a sample size derived from the
 * screen or from a target size.
 */
package net.selvania.imView.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.selvania.imView.Diapo;
import net.selvania.imView.Main;
import net.selvania.imView.transition.Transition;

/**
 * Holds the screen size and fits pictures to it. Its effect methods fill a frame array supplied by
 * the caller and keep nothing between calls.
 */
public class ImageOp implements Transition {

	/**
	 * Display size in pixels, read once in the constructor. Every effect treats a frame as
	 * width*height pixels in row-major order, and loadImage derives its sample sizes from these
	 * values. Being final, they do not follow a later change of display size or orientation.
	 */
	public final int width;
	public final int height;

	/**
	 * Set to a random AlgoMix value by each getNbSteps call.
	 */
	private AlgoMix currentTransition;
	
	
	@Override
	public int getNbSteps() {
		// picks the transition for the next change of picture
		AlgoMix[] values = AlgoMix.values();
		// Math.random() is below 1, so the cast gives an index from 0 to length-1 and each enum
		// value is equally likely.
		currentTransition = values[(int) (Math.random() * values.length)];
		// Fixed frame count. A caller that sizes res from it needs room for 16*width*height ints.
		return 16;
	}
	
	/**
	 * Returns no Runnable whatever the step, zoom or offsets passed.
	 */
	@Override
	public Runnable doFade(final int step, final float zoom, final float tx, final float ty, 
			final Diapo im, final float xx, 
			final float dix, final float diy) {
		return null;
	}	

	/**
	 * getWidth and getHeight give the default display's size at construction. The orientation at
	 * that moment decides which value lands in width and which in height.
	 */
	public ImageOp(WindowManager winMgr) {
		Display display = winMgr.getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
	}


	/**
	 * Picks an AlgoMix uniformly, as getNbSteps does, and hands every argument to chooseOp
	 * unchanged. The log line only records both pictures' sizes.
	 */
	public void randomOp(int[] res, int[] pixels, int w0, int h0,
			int[] pixels2, int w2, int h2, int nbSteps) {
		Log.i("OP","W0:"+w0+", H0:"+h0+", W2:"+w2+", H2:"+h2+".");
		AlgoMix[] values = AlgoMix.values();
		AlgoMix op = values[(int) (Math.random() * values.length)];
		chooseOp(op, res, pixels, w0, h0, pixels2, w2, h2, nbSteps);
	}
	
	/**
	 * pixels holds the old picture row-major, w0 wide and h0 high, and pixels2 holds the new one,
	 * w2 by h2. res must hold nbSteps frames of width*height ints, frame i starting at
	 * i*width*height. Each effect writes every pixel of every frame. A size of 0 in either
	 * dimension makes that picture read as all black, and nbSteps 0 writes nothing.
	 */
	public void chooseOp(AlgoMix op, int[] res, int[] pixels, int w0, int h0,
			int[] pixels2, int w2, int h2, int nbSteps) {
		
		switch (op) {
		case None:
			none(res, pixels, w0, h0, pixels2, w2, h2, nbSteps);
			break;
		case PushLeft:
			pushNewLeft(res, pixels, w0, h0, pixels2, w2, h2, nbSteps);
			break;
		case Mix2Left:
			mix2NewLeft(res, pixels, w0, h0, pixels2, w2, h2, nbSteps);
			break;
		case MixLeft:
			mixNewLeft(res, pixels, w0, h0, pixels2, w2, h2, nbSteps);
			break;
		case MixRight:
			mixNewRight(res, pixels, w0, h0, pixels2, w2, h2, nbSteps);
			break;
		case RndBand:
			rndBand(res, pixels, w0, h0, pixels2, w2, h2, nbSteps);
			break;
		case GrowBand:
			growBand(res, pixels, w0, h0, pixels2, w2, h2, nbSteps);
			break;
		case Shade:
			shade(res, pixels, w0, h0, pixels2, w2, h2, nbSteps);
			break;
		case Roll:
			roll(res, pixels, w0, h0, pixels2, w2, h2, nbSteps);
			break;
		case ZoomIn:
			zoom(res, pixels, w0, h0, pixels2, w2, h2, nbSteps);
			break;
		case ZoomCorner:
			zoomCornerTopLeft(res, pixels, w0, h0, pixels2, w2, h2, nbSteps);
			break;
		case Sphere:
			sphere(res, pixels, w0, h0, pixels2, w2, h2, nbSteps);
			break;
		// An AlgoMix value without a case leaves res as it was.
		default:
			break;
		}
	}

	/**
	 * Decodes f with the options through a stream that is closed afterwards.
	 */
	public static Bitmap decode(File f, BitmapFactory.Options options) throws FileNotFoundException {
		// Opening throws FileNotFoundException for a missing file before any decoding, and that
		// exception reaches the caller.
		final FileInputStream in = new FileInputStream(f);
		try {
			// The Rect receives any padding the picture declares and is then dropped. With
			// inJustDecodeBounds set, the call only fills the size fields of options and returns
			// null.
			return BitmapFactory.decodeStream(in, new Rect(), options);
		} finally {
			// A failure to close is ignored so that it cannot replace the decoded result or an
			// exception already on its way out.
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Decodes f at full size. Each time decoding runs out of memory, it tries again with
	 * inSampleSize one larger (1, 2, 3, and so on), so the loop ends only when a decode returns. A
	 * file the decoder cannot read returns null from the second decode and also ends the loop.
	 */
	public Bitmap loadImage4(File f) throws FileNotFoundException {
		Bitmap bmImg = null;
		int scale = 1;
		boolean done = false;
		while (!done) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			// This bounds-only pass fills outWidth and outHeight for the log and returns null.
			// bmImg therefore stays null until the second decode returns.
			bmImg = decode(f, options);
			options.inSampleSize = scale;
			options.inJustDecodeBounds = false;
			Log.i("LoadImage", f.getName() + "Scale(" + scale + ") From Width:"
					+ options.outWidth + " Height:" + options.outHeight);
			try {
				bmImg = decode(f, options);
				done = true;
				Log.i("LoadImage", f.getName() + "Scale(" + scale
						+ ") --- > OK");
			} catch (OutOfMemoryError e) {
				// OutOfMemoryError is an Error rather than an Exception, so this catch is what
				// turns it into a retry. done stays false and the loop decodes again with a
				// coarser sample.
				scale++;
			}
		}
		return bmImg;
	}

	/**
	 * Decodes f subsampled to roughly screen size. When Main.isRotate() is true and the picture is
	 * not taller than wide, the result is also turned by 90 degrees. Both paths decode twice:
	 * first the bounds, then the pixels.
	 */
	public Bitmap loadImage(boolean scale, File f) throws FileNotFoundException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(f, options);
		Bitmap bmImg;
		// Under rotation, a landscape or square picture is measured against the screen turned
		// sideways: its width against height and its height against width.
		if (Main.isRotate() && options.outHeight <= options.outWidth) {			
			// Integer quotients round down, and the larger one becomes inSampleSize. For a
			// 4000x3000 picture on a screen 480 wide and 800 high, 4000/800 = 5 and 3000/480 = 6,
			// so the sample is 6. A picture smaller than the screen gives 0, which the decoder
			// treats as no subsampling.
			int scaleWidth=options.outWidth / height;
			int scaleHeight= options.outHeight / width;
			options.inSampleSize = scaleWidth > scaleHeight
					? scaleWidth
					: scaleHeight;
			options.inJustDecodeBounds = false;
			Log.i("LoadImage", "Scale("+scaleWidth+","+scaleHeight+") :"
					+ (scaleWidth > scaleHeight? scaleWidth: scaleHeight) + 
					" From Width:" +options.outWidth+ " Height:" + options.outHeight);
			Bitmap tmp = decode(f, options);
			Matrix m=new Matrix();
			Log.i("LoadImage", "Loading picture size =("+tmp.getWidth()+","+tmp.getHeight() + 
					") at "+(scaleWidth > scaleHeight
									? scaleWidth
									: scaleHeight));
			// After the second decode, outWidth and outHeight hold the sampled size, so the region
			// 0,0 to outWidth,outHeight is the whole of tmp. The matrix turns it 90 degrees about
			// its centre, and createBitmap with filtering on returns the turned copy with width
			// and height swapped.
			m.setRotate(90, options.outWidth/2, options.outHeight/2);
			bmImg = Bitmap.createBitmap(tmp, 0, 0, options.outWidth, options.outHeight, m, true);

		}
		else {
			// Without rotation, width is compared with width and height with height. A 1200x1600
			// picture on a 480x800 screen gives 2 and 2, so inSampleSize is 2.
			int scaleWidth=options.outWidth / width;
			int scaleHeight= options.outHeight / height;
			options.inSampleSize = scaleWidth > scaleHeight
					? scaleWidth
					: scaleHeight;
			options.inJustDecodeBounds = false;
			Log.i("LoadImage", "Scale("+scaleWidth+","+scaleHeight+") :"
					+ (scaleWidth > scaleHeight? scaleWidth: scaleHeight) +
					" From Width:" +options.outWidth+ " Height:" + options.outHeight);
			bmImg = decode(f, options);
		}		
		return bmImg;
	}
	
	
	/**
	 * Cross-fades from the old picture to the new one. Frame i mixes each screen pixel's old and
	 * new colours with a weight that grows with i. In rows the new picture does not reach, the old
	 * picture is mixed with black instead.
	 */
	public void shade(int[] res, int[] pixels, int w0, int h0, int[] pixels2,
			int w2, int h2, int nbSteps) {
		final int h = height;
		final int w = width;
		// Length of one frame. Pixel (x, y) of frame i is res[x + y*width + i*size], so res needs
		// nbSteps*size entries.
		final int size = width * height;
		// Opaque black, the value getPixel returns outside a picture. The code below compares
		// against it to tell picture from border.
		final int black = Color.argb(255, 0, 0, 0);
		final int wCenter = w / 2;

		// Columns a w0-wide picture would cover at 1:1, centred. startX0 <= 0 once it is at least
		// as wide as the screen.
		int startX0 = wCenter - w0 / 2;
		int endX0 = startX0 + w0;
		// wh0 and hw0 compare shapes without division: wh0 > hw0 means w0/h0 > w/h, so the picture
		// is relatively wider than the screen. hw0 > wh0 means it is relatively taller.
		int wh0 = w0 * h;
		int hw0 = h0 * w;
		int fitW0 = 0;
		// fitW0 is the width the picture takes when scaled to the screen height. The guard stops a
		// zero height from dividing by zero and leaves fitW0 at 0.
		if (h0 != 0) {
			fitW0 = wh0 / h0;
		}
		// startFitX0 to endFitX0 is the centred column band of that fitted picture. Columns
		// outside it become side bars.
		int startFitX0 = wCenter - fitW0 / 2;
		int endFitX0 = startFitX0 + fitW0;
		int lenFitX0 = endFitX0 - startFitX0;
		
		int startX2 = wCenter - w2 / 2;
		int endX2 = startX2 + w2;
		int wh2 = w2 * h;
		int hw2 = h2 * w;
		int fitW2 = 0;
		if (h2 != 0) {
			fitW2 = wh2 / h2;
		}
		int startFitX2 = wCenter - fitW2 / 2;
		int endFitX2 = startFitX2 + fitW2;
		int lenFitX2 = endFitX2 - startFitX2;

		// The same quantities follow for the rows of both pictures. Each picture is fitted on its
		// own, so the two can have different bars.
		int hCenter = h / 2;				
		int startY2 = hCenter - h2 / 2;
		int endY2 = startY2 + h2;
		int fitH2 = 0;
		if (w2 != 0) {
			fitH2 = hw2 / w2;
		}
		int startFitY2 = hCenter - fitH2 / 2;
		int endFitY2 = startFitY2 + fitH2;
		int lenFitY2 = endFitY2 - startFitY2;
		
		int startY0 = hCenter - h0 / 2;
		int endY0 = startY0 + h0;
		int fitH0 = 0;
		if (w0 != 0) {
			fitH0 = hw0 / w0;
		}
		int startFitY0 = hCenter - fitH0 / 2;
		int endFitY0 = startFitY0 + fitH0;
		int lenFitY0 = endFitY0 - startFitY0;

		for (int y = 0; y < h; y++) {
			int y0;
			if (h0 != 0 && w0 != 0) {
				// A picture at least as large as the screen in one dimension is scaled down; a
				// smaller one is scaled up. Either way it ends up as large as fits, with its shape
				// kept, centred, and with black bars on the remaining sides.
				if (h0 >= h || w0 >= w) {
					// Relatively taller than the screen: its height spans the screen, and the
					// added h/2 rounds to the nearest row. For h0 = 1600 on an 800-high screen,
					// row 400 reads (640000 + 400)/800 = 800.
					if (hw0 > wh0) {
						if (startY0 <= 0) {
							y0 = (y * h0 + hCenter) / h;
						} else {
							// The centred picture starts below the top here, so rows in (startY0,
							// endY0] are read 1:1 and the others are border.
							if (y > startY0 && y <= endY0)
								y0 = y - startY0;
							else
								y0 = -1;
						}
					} else {
						// Relatively wider: rows use the width scale w0/w, and only a band of
						// fitH0 rows centred on the screen shows picture. A 1200x900 picture on
						// 480x800 has fitH0 = 360, so the band is (220, 580] and row 400 reads
						// (400-220)*900/360 = 450.
						if (startFitY0 <= 0) {
							y0 = (y * w0 + wCenter) / w;
						} else {
							if (y > startFitY0 && y <= endFitY0)
								y0 = (y - startFitY0) * h0 / lenFitY0;
							else
								y0 = -1;
						}
					}
				} else {
					// Smaller in both dimensions. A taller shape spans the screen height. A wider
					// one uses the width scale around the centre, so rows above the picture give
					// negative y0 and rows below give y0 >= h0, which getPixel turns into black.
					if (hw0 > wh0) {
						y0 = (y * h0 + hCenter) / h;
					} else {
						y0 = (y - hCenter) * w0 / w + h0 / 2;
					}
				}
			} else
				y0 = -1;

			int y2;
			if (h2 != 0 && w2 != 0) {
				if (h2 >= h || w2 >= w) {
					if (hw2 > wh2) {
						if (startY2 <= 0) {
							y2 = (y * h2 + hCenter) / h;
						} else {
							if (y > startY2 && y <= endY2)
								y2 = y - startY2;
							else
								y2 = -1;
						}
					} else {
						if (startFitY2 <= 0) {
							y2 = (y * w2 + wCenter) / w;
						} else {
							if (y > startFitY2 && y <= endFitY2)
								y2 = (y - startFitY2) * h2 / lenFitY2;
							else
								y2 = -1;
						}
					}
				} else {
					if (hw2 > wh2) {
						y2 = (y * h2 + hCenter) / h;
					} else {
						y2 = (y - hCenter) * w2 / w + h2 / 2;
					}
				}
			} else
				y2 = -1;

			int offset = y * w;
			for (int x = 0; x < w; x++) {
				int p0;
				// Only rows mapped into the old picture read it. The rest are black without
				// computing x0.
				if (y0 >= 0) {
					int x0;
					if (w0 != 0 && h0 != 0) {
						// Columns follow the same rule with the axes swapped. The same products
						// decide the case, so rows and columns of one picture share a single
						// scale.
						if (h0 >= h || w0 >= w) {
							if (wh0 > hw0) {
								if (startX0 <= 0) {
									x0 = (x * w0 + wCenter) / w;
								} else {
									if (x > startX0 && x <= endX0)
										x0 = x - startX0;
									else
										x0 = -1;
								}
							} else {
								// Relatively taller: if the picture is at least as tall as the
								// screen, columns use its height scale h0/h. Otherwise only the
								// fitted band is read. A 600x1600 picture on 480x800 has fitW0 =
								// 300, band (90, 390] and x0 = (x-90)*600/300, so column 240 reads
								// 300, and columns up to 90 or past 390 get -1 and become bars.
								if (startFitX0 <= 0) {
									x0 = (x * h0 + hCenter) / h;
								} else {
									if (x > startFitX0 && x <= endFitX0)
										x0 = (x - startFitX0) * w0 / lenFitX0;
									else
										x0 = -1;
								}
							}
						} else {
							// A small, taller picture is centred at its height scale, so columns
							// beyond its sides give x0 < 0 or x0 >= w0 and read black. A small,
							// wider one spans the screen width.
							if (hw0 > wh0) {
								x0 = (x - wCenter) * h0 / h + w0 / 2;
							} else {
								x0 = (x * w0 + wCenter) / w;
							}
						}
					} else
						x0 = -1;
					// getPixel turns x0 = -1, or a column past the picture, into black.
					p0 = getPixel(x0, y0, w0, pixels);
				} else
					p0 = black;

				int p2;
				int xx = x + offset;
				// This row lies outside the new picture. If the old pixel is black too, every
				// frame is black and the fade loop is skipped.
				if (y2 < 0) {
					if (p0 == black) {
						for (int i = 0; i < nbSteps; i++)
							res[xx + i * size] = black;
						continue;
					}
					// Weight ((i+1)<<10)/(nbSteps+1) for mixColorsRGB. For 16 steps it runs from
					// 1024/17 = 60 at frame 0 to 16384/17 = 963 at frame 15, so neither 0 nor 1024
					// is ever passed.
					for (int i = 0; i < nbSteps; i++)
						res[xx + i * size] = ImageMath.mixColorsRGB(((i + 1) << 10)
								/ (nbSteps + 1),
								p0, black);
				} else {
					int x2;
					if (w2 != 0 && h2 != 0) {
						if (h2 >= h || w2 >= w) {
							if (wh2 > hw2) {
								if (startX2 <= 0) {
									x2 = (x * w2 + wCenter) / w;
								} else {
									if (x > startX2 && x <= endX2)
										x2 = x - startX2;
									else
										x2 = -1;
								}
							} else {
								if (startFitX2 <= 0) {
									x2 = (x * h2 + hCenter) / h;
								} else {
									if (x > startFitX2 && x <= endFitX2)
										x2 = (x - startFitX2) * w2 / lenFitX2;
									else
										x2 = -1;
								}
							}
						} else {
							if (hw2 > wh2) {
								x2 = (x - wCenter) * h2 / h + w2 / 2;
							} else {
								x2 = (x * w2 + wCenter) / w;
							}
						}
					} else
						x2 = -1;

					// The new pixel is read once, since the cross-fade does not move it; only the
					// weight changes from frame to frame.
					p2 = getPixel(x2, y2, w2, pixels2);
					for (int i = 0; i < nbSteps; i++) {
						res[xx + i * size] = ImageMath.mixColorsRGB(
								((i + 1) << 10) / (nbSteps + 1), p0, p2);
					}
				}

			}
		}
	}
	
	/**
	 * Cuts from old to new halfway, without mixing. Frames 0 to nbSteps/2 copy the old pixel and
	 * later frames the new one. For 16 steps, frames 0 to 8 show the old picture and frames 9 to
	 * 15 the new one. Both pictures are fitted to the screen by the same rules as in shade.
	 */
	public void none(int[] res, int[] pixels, int w0, int h0, int[] pixels2, int w2,
			int h2, int nbSteps) {
		final int h = height;
		final int w = width;
		final int size = width * height;
		final int black = Color.argb(255, 0, 0, 0);
		final int wCenter = w / 2;

		int startX0 = wCenter - w0 / 2;
		int endX0 = startX0 + w0;
		int wh0 = w0 * h;
		int hw0 = h0 * w;
		int fitW0 = 0;
		if (h0 != 0) {
			fitW0 = wh0 / h0;
		}
		int startFitX0 = wCenter - fitW0 / 2;
		int endFitX0 = startFitX0 + fitW0;
		int lenFitX0 = endFitX0 - startFitX0;
		
		int startX2 = wCenter - w2 / 2;
		int endX2 = startX2 + w2;
		int wh2 = w2 * h;
		int hw2 = h2 * w;
		int fitW2 = 0;
		if (h2 != 0) {
			fitW2 = wh2 / h2;
		}
		int startFitX2 = wCenter - fitW2 / 2;
		int endFitX2 = startFitX2 + fitW2;
		int lenFitX2 = endFitX2 - startFitX2;

		int hCenter = h / 2;				
		int startY2 = hCenter - h2 / 2;
		int endY2 = startY2 + h2;
		int fitH2 = 0;
		if (w2 != 0) {
			fitH2 = hw2 / w2;
		}
		int startFitY2 = hCenter - fitH2 / 2;
		int endFitY2 = startFitY2 + fitH2;
		int lenFitY2 = endFitY2 - startFitY2;
		
		int startY0 = hCenter - h0 / 2;
		int endY0 = startY0 + h0;
		int fitH0 = 0;
		if (w0 != 0) {
			fitH0 = hw0 / w0;
		}
		int startFitY0 = hCenter - fitH0 / 2;
		int endFitY0 = startFitY0 + fitH0;
		int lenFitY0 = endFitY0 - startFitY0;

		for (int y = 0; y < h; y++) {
			int y0;
			if (h0 != 0 && w0 != 0) {
				if (h0 >= h || w0 >= w) {
					if (hw0 > wh0) {
						if (startY0 <= 0) {
							y0 = (y * h0 + hCenter) / h;
						} else {
							if (y > startY0 && y <= endY0)
								y0 = y - startY0;
							else
								y0 = -1;
						}
					} else {
						if (startFitY0 <= 0) {
							y0 = (y * w0 + wCenter) / w;
						} else {
							if (y > startFitY0 && y <= endFitY0)
								y0 = (y - startFitY0) * h0 / lenFitY0;
							else
								y0 = -1;
						}
					}
				} else {
					if (hw0 > wh0) {
						y0 = (y * h0 + hCenter) / h;
					} else {
						y0 = (y - hCenter) * w0 / w + h0 / 2;
					}
				}
			} else
				y0 = -1;

			int y2;
			if (h2 != 0 && w2 != 0) {
				if (h2 >= h || w2 >= w) {
					if (hw2 > wh2) {
						if (startY2 <= 0) {
							y2 = (y * h2 + hCenter) / h;
						} else {
							if (y > startY2 && y <= endY2)
								y2 = y - startY2;
							else
								y2 = -1;
						}
					} else {
						if (startFitY2 <= 0) {
							y2 = (y * w2 + wCenter) / w;
						} else {
							if (y > startFitY2 && y <= endFitY2)
								y2 = (y - startFitY2) * h2 / lenFitY2;
							else
								y2 = -1;
						}
					}
				} else {
					if (hw2 > wh2) {
						y2 = (y * h2 + hCenter) / h;
					} else {
						y2 = (y - hCenter) * w2 / w + h2 / 2;
					}
				}
			} else
				y2 = -1;

			int offset = y * w;
			for (int x = 0; x < w; x++) {
				int p0;
				if (y0 >= 0) {
					int x0;
					if (w0 != 0 && h0 != 0) {
						if (h0 >= h || w0 >= w) {
							if (wh0 > hw0) {
								if (startX0 <= 0) {
									x0 = (x * w0 + wCenter) / w;
								} else {
									if (x > startX0 && x <= endX0)
										x0 = x - startX0;
									else
										x0 = -1;
								}
							} else {
								if (startFitX0 <= 0) {
									x0 = (x * h0 + hCenter) / h;
								} else {
									if (x > startFitX0 && x <= endFitX0)
										x0 = (x - startFitX0) * w0 / lenFitX0;
									else
										x0 = -1;
								}
							}
						} else {
							if (hw0 > wh0) {
								x0 = (x - wCenter) * h0 / h + w0 / 2;
							} else {
								x0 = (x * w0 + wCenter) / w;
							}
						}
					} else
						x0 = -1;
					p0 = getPixel(x0, y0, w0, pixels);
				} else
					p0 = black;

				int p2;
				int xx = x + offset;
				if (y2 < 0) {
					if (p0 == black) {
						for (int i = 0; i < nbSteps; i++)
							res[xx + i * size] = black;
						continue;
					}
					// Rows the new picture does not reach turn black after the halfway frame.
					for (int i = 0; i < nbSteps; i++)
						if (i > nbSteps / 2)
							res[xx + i * size] = black;
						else
							res[xx + i * size] = p0;
				} else {
					int x2;
					if (w2 != 0 && h2 != 0) {
						if (h2 >= h || w2 >= w) {
							if (wh2 > hw2) {
								if (startX2 <= 0) {
									x2 = (x * w2 + wCenter) / w;
								} else {
									if (x > startX2 && x <= endX2)
										x2 = x - startX2;
									else
										x2 = -1;
								}
							} else {
								if (startFitX2 <= 0) {
									x2 = (x * h2 + hCenter) / h;
								} else {
									if (x > startFitX2 && x <= endFitX2)
										x2 = (x - startFitX2) * w2 / lenFitX2;
									else
										x2 = -1;
								}
							}
						} else {
							if (hw2 > wh2) {
								x2 = (x - wCenter) * h2 / h + w2 / 2;
							} else {
								x2 = (x * w2 + wCenter) / w;
							}
						}
					} else
						x2 = -1;

					p2 = getPixel(x2, y2, w2, pixels2);
					for (int i = 0; i < nbSteps; i++) {
						if (i > nbSteps / 2)
							res[xx + i * size] = p2;
						else
							res[xx + i * size] = p0;
					}
				}

			}
		}
	}


	/**
	 * Cross-fades like shade, but pixels inside eight random circles that grow over the frames
	 * take a larger weight, so those round patches run ahead of the rest of the fade.
	 */
	public void sphere(int[] res, int[] pixels, int w0, int h0, int[] pixels2,
			int w2, int h2, int nbSteps) {
		final int h = height;
		final int w = width;
		final int size = width * height;
		final int black = Color.argb(255, 0, 0, 0);
		final int wCenter = w / 2;

		int startX0 = wCenter - w0 / 2;
		int endX0 = startX0 + w0;
		int wh0 = w0 * h;
		int hw0 = h0 * w;
		int fitW0 = 0;
		if (h0 != 0) {
			fitW0 = wh0 / h0;
		}
		int startFitX0 = wCenter - fitW0 / 2;
		int endFitX0 = startFitX0 + fitW0;
		int lenFitX0 = endFitX0 - startFitX0;
		
		int startX2 = wCenter - w2 / 2;
		int endX2 = startX2 + w2;
		int wh2 = w2 * h;
		int hw2 = h2 * w;
		int fitW2 = 0;
		if (h2 != 0) {
			fitW2 = wh2 / h2;
		}
		int startFitX2 = wCenter - fitW2 / 2;
		int endFitX2 = startFitX2 + fitW2;
		int lenFitX2 = endFitX2 - startFitX2;

		int hCenter = h / 2;				
		int startY2 = hCenter - h2 / 2;
		int endY2 = startY2 + h2;
		int fitH2 = 0;
		if (w2 != 0) {
			fitH2 = hw2 / w2;
		}
		int startFitY2 = hCenter - fitH2 / 2;
		int endFitY2 = startFitY2 + fitH2;
		int lenFitY2 = endFitY2 - startFitY2;
		
		int startY0 = hCenter - h0 / 2;
		int endY0 = startY0 + h0;
		int fitH0 = 0;
		if (w0 != 0) {
			fitH0 = hw0 / w0;
		}
		int startFitY0 = hCenter - fitH0 / 2;
		int endFitY0 = startFitY0 + fitH0;
		int lenFitY0 = endFitY0 - startFitY0;

		// Eight centres anywhere on the screen, drawn afresh on each call. radSq holds each
		// circle's squared base radius.
		int nbSphere = 8;
		int[] posX = new int[nbSphere];
		int[] posY = new int[nbSphere];
		int[] radSq = new int[nbSphere];
		for (int i = 0; i < nbSphere; i++) {
			posX[i] = (int) (Math.random() * w);
			posY[i] = (int) (Math.random() * h);
			// The base radius is below (w+h)/nbSteps^2, and the circle at frame i has radius
			// rad*i. For a 480x800 screen and 16 steps, rad is below 5, so at frame 15 a circle
			// reaches at most about 75 pixels.
			double rad = (w + h) * Math.random() / (nbSteps * nbSteps);
			radSq[i] = (int) (rad * rad);
		}

		for (int y = 0; y < h; y++) {
			int y0;
			if (h0 != 0 && w0 != 0) {
				if (h0 >= h || w0 >= w) {
					if (hw0 > wh0) {
						if (startY0 <= 0) {
							y0 = (y * h0 + hCenter) / h;
						} else {
							if (y > startY0 && y <= endY0)
								y0 = y - startY0;
							else
								y0 = -1;
						}
					} else {
						if (startFitY0 <= 0) {
							y0 = (y * w0 + wCenter) / w;
						} else {
							if (y > startFitY0 && y <= endFitY0)
								y0 = (y - startFitY0) * h0 / lenFitY0;
							else
								y0 = -1;
						}
					}
				} else {
					if (hw0 > wh0) {
						y0 = (y * h0 + hCenter) / h;
					} else {
						y0 = (y - hCenter) * w0 / w + h0 / 2;
					}
				}
			} else
				y0 = -1;

			int y2;
			if (h2 != 0 && w2 != 0) {
				if (h2 >= h || w2 >= w) {
					if (hw2 > wh2) {
						if (startY2 <= 0) {
							y2 = (y * h2 + hCenter) / h;
						} else {
							if (y > startY2 && y <= endY2)
								y2 = y - startY2;
							else
								y2 = -1;
						}
					} else {
						if (startFitY2 <= 0) {
							y2 = (y * w2 + wCenter) / w;
						} else {
							if (y > startFitY2 && y <= endFitY2)
								y2 = (y - startFitY2) * h2 / lenFitY2;
							else
								y2 = -1;
						}
					}
				} else {
					if (hw2 > wh2) {
						y2 = (y * h2 + hCenter) / h;
					} else {
						y2 = (y - hCenter) * w2 / w + h2 / 2;
					}
				}
			} else
				y2 = -1;

			int offset = y * w;
			for (int x = 0; x < w; x++) {
				int p0;
				if (y0 >= 0) {
					int x0;
					if (w0 != 0 && h0 != 0) {
						if (h0 >= h || w0 >= w) {
							if (wh0 > hw0) {
								if (startX0 <= 0) {
									x0 = (x * w0 + wCenter) / w;
								} else {
									if (x > startX0 && x <= endX0)
										x0 = x - startX0;
									else
										x0 = -1;
								}
							} else {
								if (startFitX0 <= 0) {
									x0 = (x * h0 + hCenter) / h;
								} else {
									if (x > startFitX0 && x <= endFitX0)
										x0 = (x - startFitX0) * w0 / lenFitX0;
									else
										x0 = -1;
								}
							}
						} else {
							if (hw0 > wh0) {
								x0 = (x - wCenter) * h0 / h + w0 / 2;
							} else {
								x0 = (x * w0 + wCenter) / w;
							}
						}
					} else
						x0 = -1;
					p0 = getPixel(x0, y0, w0, pixels);
				} else
					p0 = black;

				int p2;
				int xx = x + offset;
				if (y2 < 0) {
					if (p0 == black) {
						for (int i = 0; i < nbSteps; i++)
							res[xx + i * size] = black;
						continue;
					}
					// once a sphere covers the pixel it stays covered for the later steps
					boolean inited = false;
					for (int i = 0; i < nbSteps; i++) {
						// step is i squared, so the test dXY < radSq*step compares squared
						// distances with (rad*i)^2. At frame 0 step is 0 and no pixel is covered
						// yet.
						int step = i * i;
						for (int s = 0; (!inited) && s < nbSphere; s++) {
							final int dX = posX[s] - x;
							final int dY = posY[s] - y;
							final int dXY = dX * dX + dY * dY;
							if (dXY < radSq[s] * step)
								inited = true;
						}
						// A covered pixel's weight is 512 + 512*(i+1)/(nbSteps+1) instead of
						// 1024*(i+1)/(nbSteps+1). For 16 steps, frame 5 gives (3072 + 8704)/17 =
						// 692 instead of 6144/17 = 361.
						if (inited)
							res[xx + i * size] = ImageMath.mixColorsRGB((((i + 1) << 9)
								+ ((nbSteps + 1) << 9)) / (nbSteps + 1), 
								p0, black);
						else
							res[xx + i * size] = ImageMath.mixColorsRGB(((i + 1) << 10)
									/ (nbSteps + 1), 
									p0, black);
					}
				} else {
					int x2;
					if (w2 != 0 && h2 != 0) {
						if (h2 >= h || w2 >= w) {
							if (wh2 > hw2) {
								if (startX2 <= 0) {
									x2 = (x * w2 + wCenter) / w;
								} else {
									if (x > startX2 && x <= endX2)
										x2 = x - startX2;
									else
										x2 = -1;
								}
							} else {
								if (startFitX2 <= 0) {
									x2 = (x * h2 + hCenter) / h;
								} else {
									if (x > startFitX2 && x <= endFitX2)
										x2 = (x - startFitX2) * w2 / lenFitX2;
									else
										x2 = -1;
								}
							}
						} else {
							if (hw2 > wh2) {
								x2 = (x - wCenter) * h2 / h + w2 / 2;
							} else {
								x2 = (x * w2 + wCenter) / w;
							}
						}
					} else
						x2 = -1;

					p2 = getPixel(x2, y2, w2, pixels2);
					// Same coverage test as for border rows, with the new pixel as the second
					// colour.
					boolean inited = false;

					for (int i = 0; i < nbSteps; i++) {
						int step = i * i;
						for (int s = 0; (!inited) && s < nbSphere; s++) {
							final int dX = posX[s] - x;
							final int dY = posY[s] - y;
							final int dXY = dX * dX + dY * dY;
							if (dXY < radSq[s] * step)
								inited = true;
						}
						if (inited)
							res[xx + i * size] = ImageMath.mixColorsRGB(
									(((i + 1) << 9) + ((nbSteps + 1) << 9)) / (nbSteps + 1), 
									p0, p2);
						else
							res[xx + i * size] = ImageMath.mixColorsRGB(
									((i + 1) << 10) / (nbSteps + 1), 
									p0, p2);
					}
				}

			}
		}
	}
	
	/**
	 * Cross-fades like shade while the new picture grows out of the top-left corner of its fitted
	 * area. Frame i reads the new picture at (nbSteps-i) times the pixel's fitted coordinates.
	 */
	public void zoomCornerTopLeft(int[] res, int[] pixels, int w0,
			int h0, int[] pixels2, int w2, int h2, int nbSteps) {
		final int h = height;
		final int w = width;
		final int size = width * height;
		final int black = Color.argb(255, 0, 0, 0);
		final int wCenter = w / 2;

		int startX0 = wCenter - w0 / 2;
		int endX0 = startX0 + w0;
		int wh0 = w0 * h;
		int hw0 = h0 * w;
		int fitW0 = 0;
		if (h0 != 0) {
			fitW0 = wh0 / h0;
		}
		int startFitX0 = wCenter - fitW0 / 2;
		int endFitX0 = startFitX0 + fitW0;
		int lenFitX0 = endFitX0 - startFitX0;
		
		int startX2 = wCenter - w2 / 2;
		int endX2 = startX2 + w2;
		int wh2 = w2 * h;
		int hw2 = h2 * w;
		int fitW2 = 0;
		if (h2 != 0) {
			fitW2 = wh2 / h2;
		}
		int startFitX2 = wCenter - fitW2 / 2;
		int endFitX2 = startFitX2 + fitW2;
		int lenFitX2 = endFitX2 - startFitX2;

		int hCenter = h / 2;				
		int startY2 = hCenter - h2 / 2;
		int endY2 = startY2 + h2;
		int fitH2 = 0;
		if (w2 != 0) {
			fitH2 = hw2 / w2;
		}
		int startFitY2 = hCenter - fitH2 / 2;
		int endFitY2 = startFitY2 + fitH2;
		int lenFitY2 = endFitY2 - startFitY2;
		
		int startY0 = hCenter - h0 / 2;
		int endY0 = startY0 + h0;
		int fitH0 = 0;
		if (w0 != 0) {
			fitH0 = hw0 / w0;
		}
		int startFitY0 = hCenter - fitH0 / 2;
		int endFitY0 = startFitY0 + fitH0;
		int lenFitY0 = endFitY0 - startFitY0;

		for (int y = 0; y < h; y++) {
			int y0;
			if (h0 != 0 && w0 != 0) {
				if (h0 >= h || w0 >= w) {
					if (hw0 > wh0) {
						if (startY0 <= 0) {
							y0 = (y * h0 + hCenter) / h;
						} else {
							if (y > startY0 && y <= endY0)
								y0 = y - startY0;
							else
								y0 = -1;
						}
					} else {
						if (startFitY0 <= 0) {
							y0 = (y * w0 + wCenter) / w;
						} else {
							if (y > startFitY0 && y <= endFitY0)
								y0 = (y - startFitY0) * h0 / lenFitY0;
							else
								y0 = -1;
						}
					}
				} else {
					if (hw0 > wh0) {
						y0 = (y * h0 + hCenter) / h;
					} else {
						y0 = (y - hCenter) * w0 / w + h0 / 2;
					}
				}
			} else
				y0 = -1;

			int y2;
			if (h2 != 0 && w2 != 0) {
				if (h2 >= h || w2 >= w) {
					if (hw2 > wh2) {
						if (startY2 <= 0) {
							y2 = (y * h2 + hCenter) / h;
						} else {
							if (y > startY2 && y <= endY2)
								y2 = y - startY2;
							else
								y2 = -1;
						}
					} else {
						if (startFitY2 <= 0) {
							y2 = (y * w2 + wCenter) / w;
						} else {
							if (y > startFitY2 && y <= endFitY2)
								y2 = (y - startFitY2) * h2 / lenFitY2;
							else
								y2 = -1;
						}
					}
				} else {
					if (hw2 > wh2) {
						y2 = (y * h2 + hCenter) / h;
					} else {
						y2 = (y - hCenter) * w2 / w + h2 / 2;
					}
				}
			} else
				y2 = -1;

			int offset = y * w;
			for (int x = 0; x < w; x++) {
				int p0;
				if (y0 >= 0) {
					int x0;
					if (w0 != 0 && h0 != 0) {
						if (h0 >= h || w0 >= w) {
							if (wh0 > hw0) {
								if (startX0 <= 0) {
									x0 = (x * w0 + wCenter) / w;
								} else {
									if (x > startX0 && x <= endX0)
										x0 = x - startX0;
									else
										x0 = -1;
								}
							} else {
								if (startFitX0 <= 0) {
									x0 = (x * h0 + hCenter) / h;
								} else {
									if (x > startFitX0 && x <= endFitX0)
										x0 = (x - startFitX0) * w0 / lenFitX0;
									else
										x0 = -1;
								}
							}
						} else {
							if (hw0 > wh0) {
								x0 = (x - wCenter) * h0 / h + w0 / 2;
							} else {
								x0 = (x * w0 + wCenter) / w;
							}
						}
					} else
						x0 = -1;
					p0 = getPixel(x0, y0, w0, pixels);
				} else
					p0 = black;

				int p2;
				int xx = x + offset;
				if (y2 < 0) {
					if (p0 == black) {
						for (int i = 0; i < nbSteps; i++)
							res[xx + i * size] = black;
						continue;
					}
					for (int i = 0; i < nbSteps; i++)
						res[xx + i * size] = ImageMath.mixColorsRGB(((i + 1) << 10)
								/ (nbSteps + 1), 
								p0, black);
				} else {
					int x2;
					if (w2 != 0 && h2 != 0) {
						if (h2 >= h || w2 >= w) {
							if (wh2 > hw2) {
								if (startX2 <= 0) {
									x2 = (x * w2 + wCenter) / w;
								} else {
									if (x > startX2 && x <= endX2)
										x2 = x - startX2;
									else
										x2 = -1;
								}
							} else {
								if (startFitX2 <= 0) {
									x2 = (x * h2 + hCenter) / h;
								} else {
									if (x > startFitX2 && x <= endFitX2)
										x2 = (x - startFitX2) * w2 / lenFitX2;
									else
										x2 = -1;
								}
							}
						} else {
							if (hw2 > wh2) {
								x2 = (x - wCenter) * h2 / h + w2 / 2;
							} else {
								x2 = (x * w2 + wCenter) / w;
							}
						}
					} else
						x2 = -1;

					// For 16 steps the factor falls from 16 at frame 0 to 1 at frame 15, so early
					// frames show the new picture shrunk by that factor. Reads past its right edge
					// or last row come back black from getPixel. An x2 or y2 of -1 stays negative
					// and also reads black.
					for (int i = 0; i < nbSteps; i++) {
						p2 = getPixel((nbSteps - i) * x2, (nbSteps - i) * y2, w2,
								pixels2);
						res[xx + i * size] = ImageMath.mixColorsRGB(
								((i + 1) << 10) / (nbSteps + 1), p0, p2);
					}
				}

			}
		}
	}

	/**
	 * The new picture grows from its centre over the old one. Each frame reads it at coordinates
	 * pushed away from its centre by (nbSteps+2)/(3+i). Where the read lands outside it, the old
	 * pixel shows.
	 */
	public void zoom(int[] res, int[] pixels, int w0,
			int h0, int[] pixels2, int w2, int h2, int nbSteps) {
		final int h = height;
		final int w = width;
		final int size = width * height;
		final int black = Color.argb(255, 0, 0, 0);
		final int wCenter = w / 2;

		int startX0 = wCenter - w0 / 2;
		int endX0 = startX0 + w0;
		int wh0 = w0 * h;
		int hw0 = h0 * w;
		int fitW0 = 0;
		if (h0 != 0) {
			fitW0 = wh0 / h0;
		}
		int startFitX0 = wCenter - fitW0 / 2;
		int endFitX0 = startFitX0 + fitW0;
		int lenFitX0 = endFitX0 - startFitX0;
		
		int startX2 = wCenter - w2 / 2;
		int endX2 = startX2 + w2;
		int wh2 = w2 * h;
		int hw2 = h2 * w;
		int fitW2 = 0;
		if (h2 != 0) {
			fitW2 = wh2 / h2;
		}
		int startFitX2 = wCenter - fitW2 / 2;
		int endFitX2 = startFitX2 + fitW2;
		int lenFitX2 = endFitX2 - startFitX2;

		int hCenter = h / 2;				
		int startY2 = hCenter - h2 / 2;
		int endY2 = startY2 + h2;
		int fitH2 = 0;
		if (w2 != 0) {
			fitH2 = hw2 / w2;
		}
		int startFitY2 = hCenter - fitH2 / 2;
		int endFitY2 = startFitY2 + fitH2;
		int lenFitY2 = endFitY2 - startFitY2;
		
		int startY0 = hCenter - h0 / 2;
		int endY0 = startY0 + h0;
		int fitH0 = 0;
		if (w0 != 0) {
			fitH0 = hw0 / w0;
		}
		int startFitY0 = hCenter - fitH0 / 2;
		int endFitY0 = startFitY0 + fitH0;
		int lenFitY0 = endFitY0 - startFitY0;
		
		// Centre of the new picture in its own pixels, the point that stays fixed while it grows.
		int wCenter2 = w2 / 2;
		int hCenter2 = h2 / 2;

		for (int y = 0; y < h; y++) {
			int y0;
			if (h0 != 0 && w0 != 0) {
				if (h0 >= h || w0 >= w) {
					if (hw0 > wh0) {
						if (startY0 <= 0) {
							y0 = (y * h0 + hCenter) / h;
						} else {
							if (y > startY0 && y <= endY0)
								y0 = y - startY0;
							else
								y0 = -1;
						}
					} else {
						if (startFitY0 <= 0) {
							y0 = (y * w0 + wCenter) / w;
						} else {
							if (y > startFitY0 && y <= endFitY0)
								y0 = (y - startFitY0) * h0 / lenFitY0;
							else
								y0 = -1;
						}
					}
				} else {
					if (hw0 > wh0) {
						y0 = (y * h0 + hCenter) / h;
					} else {
						y0 = (y - hCenter) * w0 / w + h0 / 2;
					}
				}
			} else
				y0 = -1;

			int y2;
			if (h2 != 0 && w2 != 0) {
				if (h2 >= h || w2 >= w) {
					if (hw2 > wh2) {
						if (startY2 <= 0) {
							y2 = (y * h2 + hCenter) / h;
						} else {
							if (y > startY2 && y <= endY2)
								y2 = y - startY2;
							else
								y2 = -1;
						}
					} else {
						if (startFitY2 <= 0) {
							y2 = (y * w2 + wCenter) / w;
						} else {
							if (y > startFitY2 && y <= endFitY2)
								y2 = (y - startFitY2) * h2 / lenFitY2;
							else
								y2 = -1;
						}
					}
				} else {
					if (hw2 > wh2) {
						y2 = (y * h2 + hCenter) / h;
					} else {
						y2 = (y - hCenter) * w2 / w + h2 / 2;
					}
				}
			} else
				y2 = -1;

			int offset = y * w;
			for (int x = 0; x < w; x++) {
				int p0;
				if (y0 >= 0) {
					int x0;
					if (w0 != 0 && h0 != 0) {
						if (h0 >= h || w0 >= w) {
							if (wh0 > hw0) {
								if (startX0 <= 0) {
									x0 = (x * w0 + wCenter) / w;
								} else {
									if (x > startX0 && x <= endX0)
										x0 = x - startX0;
									else
										x0 = -1;
								}
							} else {
								if (startFitX0 <= 0) {
									x0 = (x * h0 + hCenter) / h;
								} else {
									if (x > startFitX0 && x <= endFitX0)
										x0 = (x - startFitX0) * w0 / lenFitX0;
									else
										x0 = -1;
								}
							}
						} else {
							if (hw0 > wh0) {
								x0 = (x - wCenter) * h0 / h + w0 / 2;
							} else {
								x0 = (x * w0 + wCenter) / w;
							}
						}
					} else
						x0 = -1;
					p0 = getPixel(x0, y0, w0, pixels);
				} else
					p0 = black;

				int p2;
				int xx = x + offset;
				if (y2 < 0) {
					if (p0 == black) {
						for (int i = 0; i < nbSteps; i++)
							res[xx + i * size] = black;
						continue;
					}
					// Rows outside the new picture do not zoom; the old pixel is mixed with black
					// by the growing weight.
					for (int i = 0; i < nbSteps; i++)
						res[xx + i * size] = ImageMath.mixColorsRGB(((i + 1) << 10)
								/ (nbSteps + 1), 
								p0, black);
				} else {
					int x2;
					if (w2 != 0 && h2 != 0) {
						if (h2 >= h || w2 >= w) {
							if (wh2 > hw2) {
								if (startX2 <= 0) {
									x2 = (x * w2 + wCenter) / w;
								} else {
									if (x > startX2 && x <= endX2)
										x2 = x - startX2;
									else
										x2 = -1;
								}
							} else {
								if (startFitX2 <= 0) {
									x2 = (x * h2 + hCenter) / h;
								} else {
									if (x > startFitX2 && x <= endFitX2)
										x2 = (x - startFitX2) * w2 / lenFitX2;
									else
										x2 = -1;
								}
							}
						} else {
							if (hw2 > wh2) {
								x2 = (x - wCenter) * h2 / h + w2 / 2;
							} else {
								x2 = (x * w2 + wCenter) / w;
							}
						}
					} else
						x2 = -1;

					// For 16 steps the factor is 18/3 = 6 at frame 0 and 18/18 = 1 at frame 15, so
					// the picture starts at a sixth of its fitted size and ends at full size. With
					// w2 = 1200 and x2 = 900, frame 0 reads 600 - (-300)*18/3 = 2400, which is
					// past the edge and black, and frame 15 reads 900.
					for (int i = 0; i < nbSteps; i++) {
						p2 = getPixel(wCenter2 - 
								(wCenter2 - x2) * (nbSteps+2) / (3+i),
								hCenter2 - 
								(hCenter2 - y2) * (nbSteps+2) / (3+i),
								w2,
								pixels2);
						// No blending: a black read shows the old pixel, so the old picture fills
						// the area around the growing new one.
						if (p2 == black)
							res[xx + i * size] = p0;
						else
							res[xx + i * size] = p2;
					}
				}

			}
		}
	}

	/**
	 * Wipes from left to right. At frame i, columns left of i*w/nbSteps show the new picture, the
	 * next w/nbSteps columns show mixColorsRGB at weight 512 of old and new, and the rest show the
	 * old picture.
	 */
	public void roll(int[] res, int[] pixels, int w0, int h0,
			int[] pixels2, int w2, int h2, int nbSteps) {
		final int h = height;
		final int w = width;
		final int size = width * height;
		final int black = Color.argb(255, 0, 0, 0);
		final int wCenter = w / 2;

		int startX0 = wCenter - w0 / 2;
		int endX0 = startX0 + w0;
		int wh0 = w0 * h;
		int hw0 = h0 * w;
		int fitW0 = 0;
		if (h0 != 0) {
			fitW0 = wh0 / h0;
		}
		int startFitX0 = wCenter - fitW0 / 2;
		int endFitX0 = startFitX0 + fitW0;
		int lenFitX0 = endFitX0 - startFitX0;
		
		int startX2 = wCenter - w2 / 2;
		int endX2 = startX2 + w2;
		int wh2 = w2 * h;
		int hw2 = h2 * w;
		int fitW2 = 0;
		if (h2 != 0) {
			fitW2 = wh2 / h2;
		}
		int startFitX2 = wCenter - fitW2 / 2;
		int endFitX2 = startFitX2 + fitW2;
		int lenFitX2 = endFitX2 - startFitX2;

		int hCenter = h / 2;				
		int startY2 = hCenter - h2 / 2;
		int endY2 = startY2 + h2;
		int fitH2 = 0;
		if (w2 != 0) {
			fitH2 = hw2 / w2;
		}
		int startFitY2 = hCenter - fitH2 / 2;
		int endFitY2 = startFitY2 + fitH2;
		int lenFitY2 = endFitY2 - startFitY2;
		
		int startY0 = hCenter - h0 / 2;
		int endY0 = startY0 + h0;
		int fitH0 = 0;
		if (w0 != 0) {
			fitH0 = hw0 / w0;
		}
		int startFitY0 = hCenter - fitH0 / 2;
		int endFitY0 = startFitY0 + fitH0;
		int lenFitY0 = endFitY0 - startFitY0;


		for (int y = 0; y < h; y++) {
			int y0;
			if (h0 != 0 && w0 != 0) {
				if (h0 >= h || w0 >= w) {
					if (hw0 > wh0) {
						if (startY0 <= 0) {
							y0 = (y * h0 + hCenter) / h;
						} else {
							if (y > startY0 && y <= endY0)
								y0 = y - startY0;
							else
								y0 = -1;
						}
					} else {
						if (startFitY0 <= 0) {
							y0 = (y * w0 + wCenter) / w;
						} else {
							if (y > startFitY0 && y <= endFitY0)
								y0 = (y - startFitY0) * h0 / lenFitY0;
							else
								y0 = -1;
						}
					}
				} else {
					if (hw0 > wh0) {
						y0 = (y * h0 + hCenter) / h;
					} else {
						y0 = (y - hCenter) * w0 / w + h0 / 2;
					}
				}
			} else
				y0 = -1;

			int y2;
			if (h2 != 0 && w2 != 0) {
				if (h2 >= h || w2 >= w) {
					if (hw2 > wh2) {
						if (startY2 <= 0) {
							y2 = (y * h2 + hCenter) / h;
						} else {
							if (y > startY2 && y <= endY2)
								y2 = y - startY2;
							else
								y2 = -1;
						}
					} else {
						if (startFitY2 <= 0) {
							y2 = (y * w2 + wCenter) / w;
						} else {
							if (y > startFitY2 && y <= endFitY2)
								y2 = (y - startFitY2) * h2 / lenFitY2;
							else
								y2 = -1;
						}
					}
				} else {
					if (hw2 > wh2) {
						y2 = (y * h2 + hCenter) / h;
					} else {
						y2 = (y - hCenter) * w2 / w + h2 / 2;
					}
				}
			} else
				y2 = -1;

			int offset = y * w;
			for (int x = 0; x < w; x++) {
				int p0;
				if (y0 >= 0) {
					int x0;
					if (w0 != 0 && h0 != 0) {
						if (h0 >= h || w0 >= w) {
							if (wh0 > hw0) {
								if (startX0 <= 0) {
									x0 = (x * w0 + wCenter) / w;
								} else {
									if (x > startX0 && x <= endX0)
										x0 = x - startX0;
									else
										x0 = -1;
								}
							} else {
								if (startFitX0 <= 0) {
									x0 = (x * h0 + hCenter) / h;
								} else {
									if (x > startFitX0 && x <= endFitX0)
										x0 = (x - startFitX0) * w0 / lenFitX0;
									else
										x0 = -1;
								}
							}
						} else {
							if (hw0 > wh0) {
								x0 = (x - wCenter) * h0 / h + w0 / 2;
							} else {
								x0 = (x * w0 + wCenter) / w;
							}
						}
					} else
						x0 = -1;
					p0 = getPixel(x0, y0, w0, pixels);
				} else
					p0 = black;

				int p2;
				int xx = x + offset;
				if (y2 < 0) {
					if (p0 == black) {
						for (int i = 0; i < nbSteps; i++)
							res[xx + i * size] = black;
						continue;
					}
					for (int i = 0; i < nbSteps; i++) {
						// Rows the new picture does not reach wipe to black in the same way.
						if ((i * w / nbSteps) > x)
							res[xx + i * size] = black;
						else if ((((i + 1) * w) / nbSteps) > x)
							res[xx + i * size] = ImageMath.mixColorsRGB(512, p0,
									black);
						else
							res[xx + i * size] = p0;
					}
				} else {
					int x2;
					if (w2 != 0 && h2 != 0) {
						if (h2 >= h || w2 >= w) {
							if (wh2 > hw2) {
								if (startX2 <= 0) {
									x2 = (x * w2 + wCenter) / w;
								} else {
									if (x > startX2 && x <= endX2)
										x2 = x - startX2;
									else
										x2 = -1;
								}
							} else {
								if (startFitX2 <= 0) {
									x2 = (x * h2 + hCenter) / h;
								} else {
									if (x > startFitX2 && x <= endFitX2)
										x2 = (x - startFitX2) * w2 / lenFitX2;
									else
										x2 = -1;
								}
							}
						} else {
							if (hw2 > wh2) {
								x2 = (x - wCenter) * h2 / h + w2 / 2;
							} else {
								x2 = (x * w2 + wCenter) / w;
							}
						}
					} else
						x2 = -1;
					p2 = getPixel(x2, y2, w2, pixels2);
					for (int i = 0; i < nbSteps; i++) {
						// On a 480-wide screen with 16 steps the mixed band is 30 columns. At
						// frame 2, columns 0 to 59 are new, 60 to 89 mixed and 90 onwards old.
						// Frame 0 only mixes the first 30, and the last frame still leaves columns
						// 450 to 479 mixed.
						if ((i * w / nbSteps) > x)
							res[xx + i * size] = p2;
						else if ((((i + 1) * w) / nbSteps) > x)
							res[xx + i * size] = ImageMath
									.mixColorsRGB(512, p0, p2);
						else
							res[xx + i * size] = p0;
					}
				}
			}
		}
	}

	/**
	 * Switches each column from the old picture to the new one at its own random frame, so
	 * full-height bands appear in random order. There is no mixing.
	 */
	public void rndBand(int[] res, int[] pixels, int w0, int h0,
			int[] pixels2, int w2, int h2, int nbSteps) {
		final int h = height;
		final int w = width;
		final int size = width * height;
		final int black = Color.argb(255, 0, 0, 0);
		final int wCenter = w / 2;

		int startX0 = wCenter - w0 / 2;
		int endX0 = startX0 + w0;
		int wh0 = w0 * h;
		int hw0 = h0 * w;
		int fitW0 = 0;
		if (h0 != 0) {
			fitW0 = wh0 / h0;
		}
		int startFitX0 = wCenter - fitW0 / 2;
		int endFitX0 = startFitX0 + fitW0;
		int lenFitX0 = endFitX0 - startFitX0;
		
		int startX2 = wCenter - w2 / 2;
		int endX2 = startX2 + w2;
		int wh2 = w2 * h;
		int hw2 = h2 * w;
		int fitW2 = 0;
		if (h2 != 0) {
			fitW2 = wh2 / h2;
		}
		int startFitX2 = wCenter - fitW2 / 2;
		int endFitX2 = startFitX2 + fitW2;
		int lenFitX2 = endFitX2 - startFitX2;

		int hCenter = h / 2;				
		int startY2 = hCenter - h2 / 2;
		int endY2 = startY2 + h2;
		int fitH2 = 0;
		if (w2 != 0) {
			fitH2 = hw2 / w2;
		}
		int startFitY2 = hCenter - fitH2 / 2;
		int endFitY2 = startFitY2 + fitH2;
		int lenFitY2 = endFitY2 - startFitY2;
		
		int startY0 = hCenter - h0 / 2;
		int endY0 = startY0 + h0;
		int fitH0 = 0;
		if (w0 != 0) {
			fitH0 = hw0 / w0;
		}
		int startFitY0 = hCenter - fitH0 / 2;
		int endFitY0 = startFitY0 + fitH0;
		int lenFitY0 = endFitY0 - startFitY0;
		
		// step from which each column shows the new picture
		int[] visible = new int[w];
		for (int i = 0; i < w; i++) {
			// Math.random() is below 1, so values run 0..nbSteps-2 and every column has switched by
			// the last frame. There is one value per column, shared by every row, which gives
			// full-height bands.
			visible[i] = (int) (Math.random() * (nbSteps - 1));
		}

		for (int y = 0; y < h; y++) {
			int y0;
			if (h0 != 0 && w0 != 0) {
				if (h0 >= h || w0 >= w) {
					if (hw0 > wh0) {
						if (startY0 <= 0) {
							y0 = (y * h0 + hCenter) / h;
						} else {
							if (y > startY0 && y <= endY0)
								y0 = y - startY0;
							else
								y0 = -1;
						}
					} else {
						if (startFitY0 <= 0) {
							y0 = (y * w0 + wCenter) / w;
						} else {
							if (y > startFitY0 && y <= endFitY0)
								y0 = (y - startFitY0) * h0 / lenFitY0;
							else
								y0 = -1;
						}
					}
				} else {
					if (hw0 > wh0) {
						y0 = (y * h0 + hCenter) / h;
					} else {
						y0 = (y - hCenter) * w0 / w + h0 / 2;
					}
				}
			} else
				y0 = -1;

			int y2;
			if (h2 != 0 && w2 != 0) {
				if (h2 >= h || w2 >= w) {
					if (hw2 > wh2) {
						if (startY2 <= 0) {
							y2 = (y * h2 + hCenter) / h;
						} else {
							if (y > startY2 && y <= endY2)
								y2 = y - startY2;
							else
								y2 = -1;
						}
					} else {
						if (startFitY2 <= 0) {
							y2 = (y * w2 + wCenter) / w;
						} else {
							if (y > startFitY2 && y <= endFitY2)
								y2 = (y - startFitY2) * h2 / lenFitY2;
							else
								y2 = -1;
						}
					}
				} else {
					if (hw2 > wh2) {
						y2 = (y * h2 + hCenter) / h;
					} else {
						y2 = (y - hCenter) * w2 / w + h2 / 2;
					}
				}
			} else
				y2 = -1;

			int offset = y * w;
			for (int x = 0; x < w; x++) {
				int p0;
				if (y0 >= 0) {
					int x0;
					if (w0 != 0 && h0 != 0) {
						if (h0 >= h || w0 >= w) {
							if (wh0 > hw0) {
								if (startX0 <= 0) {
									x0 = (x * w0 + wCenter) / w;
								} else {
									if (x > startX0 && x <= endX0)
										x0 = x - startX0;
									else
										x0 = -1;
								}
							} else {
								if (startFitX0 <= 0) {
									x0 = (x * h0 + hCenter) / h;
								} else {
									if (x > startFitX0 && x <= endFitX0)
										x0 = (x - startFitX0) * w0 / lenFitX0;
									else
										x0 = -1;
								}
							}
						} else {
							if (hw0 > wh0) {
								x0 = (x - wCenter) * h0 / h + w0 / 2;
							} else {
								x0 = (x * w0 + wCenter) / w;
							}
						}
					} else
						x0 = -1;
					p0 = getPixel(x0, y0, w0, pixels);
				} else
					p0 = black;

				int p2;
				int xx = x + offset;
				// For 16 steps v is 0 to 14. A column with v = 3 shows the old picture in frames 0
				// to 3 and the new one in frames 4 to 15.
				int v = visible[x];
				if (y2 < 0) {
					if (p0 == black) {
						for (int i = 0; i < nbSteps; i++)
							res[xx + i * size] = black;
						continue;
					}
					// In rows outside the new picture, a column shows the old picture up to step v
					// and is black after it.
					for (int i = 0; i < nbSteps; i++)
						if (v < i)
							res[xx + i * size] = black;
						else
							res[xx + i * size] = p0;
				} else {
					int x2;
					if (w2 != 0 && h2 != 0) {
						if (h2 >= h || w2 >= w) {
							if (wh2 > hw2) {
								if (startX2 <= 0) {
									x2 = (x * w2 + wCenter) / w;
								} else {
									if (x > startX2 && x <= endX2)
										x2 = x - startX2;
									else
										x2 = -1;
								}
							} else {
								if (startFitX2 <= 0) {
									x2 = (x * h2 + hCenter) / h;
								} else {
									if (x > startFitX2 && x <= endFitX2)
										x2 = (x - startFitX2) * w2 / lenFitX2;
									else
										x2 = -1;
								}
							}
						} else {
							if (hw2 > wh2) {
								x2 = (x - wCenter) * h2 / h + w2 / 2;
							} else {
								x2 = (x * w2 + wCenter) / w;
							}
						}
					} else
						x2 = -1;
					p2 = getPixel(x2, y2, w2, pixels2);
					for (int i = 0; i < nbSteps; i++) {
						// A column shows the new picture from step v+1.
						if (v < i)
							res[xx + i * size] = p2;
						else
							res[xx + i * size] = p0;
					}
				}

			}
		}
	}

	/**
	 * Switches columns to the new picture at per-column frames like rndBand. Here the frames are
	 * first drawn per group of 8 columns and then spread sideways, so areas of new picture widen
	 * over the frames. Until its switch, a column shows the old pixel mixed with black by the
	 * growing weight.
	 */
	public void growBand(int[] res, int[] pixels, int w0,
			int h0, int[] pixels2, int w2, int h2, int nbSteps) {
		final int h = height;
		final int w = width;
		final int size = width * height;
		final int black = Color.argb(255, 0, 0, 0);
		final int wCenter = w / 2;

		int startX0 = wCenter - w0 / 2;
		int endX0 = startX0 + w0;
		int wh0 = w0 * h;
		int hw0 = h0 * w;
		int fitW0 = 0;
		if (h0 != 0) {
			fitW0 = wh0 / h0;
		}
		int startFitX0 = wCenter - fitW0 / 2;
		int endFitX0 = startFitX0 + fitW0;
		int lenFitX0 = endFitX0 - startFitX0;
		
		int startX2 = wCenter - w2 / 2;
		int endX2 = startX2 + w2;
		int wh2 = w2 * h;
		int hw2 = h2 * w;
		int fitW2 = 0;
		if (h2 != 0) {
			fitW2 = wh2 / h2;
		}
		int startFitX2 = wCenter - fitW2 / 2;
		int endFitX2 = startFitX2 + fitW2;
		int lenFitX2 = endFitX2 - startFitX2;

		int hCenter = h / 2;				
		int startY2 = hCenter - h2 / 2;
		int endY2 = startY2 + h2;
		int fitH2 = 0;
		if (w2 != 0) {
			fitH2 = hw2 / w2;
		}
		int startFitY2 = hCenter - fitH2 / 2;
		int endFitY2 = startFitY2 + fitH2;
		int lenFitY2 = endFitY2 - startFitY2;
		
		int startY0 = hCenter - h0 / 2;
		int endY0 = startY0 + h0;
		int fitH0 = 0;
		if (w0 != 0) {
			fitH0 = hw0 / w0;
		}
		int startFitY0 = hCenter - fitH0 / 2;
		int endFitY0 = startFitY0 + fitH0;
		int lenFitY0 = endFitY0 - startFitY0;
		
		// random start step for each band of 8 columns
		int[] visible = new int[w];
		// nb is the number of whole 8-column groups. When w is not a multiple of 8, the last w mod
		// 8 columns keep the array's initial 0 and switch at frame 1.
		int nb = w >> 3;
		for (int i = 0; i < nb; i++) {
			int j = i << 3;
			// visIni lies in [0, nbSteps).
			double visIni = Math.random() * nbSteps;
			visible[j]=(int)visIni;
			visible[j + 1]=(int)visIni;
			visible[j + 2]=(int)visIni;
			visible[j + 3]=(int)visIni;
			visible[j + 4]=(int)visIni;
			visible[j + 5]=(int)visIni;
			visible[j + 6]=(int)visIni;
			visible[j + 7]=(int)visIni;
		}
		
		// bands spread to their neighbours as the steps go on
		for (int i = 2; i < nbSteps; i++) {
			// j stays in [i, w-i) so that j-i and j+i index inside the array.
			for (int j = i; j < w - i; j++) {
				// A column due later than frame i takes i when the column i places to its left or
				// right is due by i. Because visible changes in place as j rises, a column just
				// set to i lets column j+i pass the same test. For i = 2 and visible[10] = 1,
				// columns 12, 14, 16 and so on that are due after 2 all become 2.
				if (visible[j] > i)
					if (visible[j - i] <= i || visible[j+i] <= i
							|| visible[j - i] <= i || visible[j + i] <= i) {
						visible[j] = i;
					}
			}
		}
				
		for (int y = 0; y < h; y++) {
			int y0;
			if (h0 != 0 && w0 != 0) {
				if (h0 >= h || w0 >= w) {
					if (hw0 > wh0) {
						if (startY0 <= 0) {
							y0 = (y * h0 + hCenter) / h;
						} else {
							if (y > startY0 && y <= endY0)
								y0 = y - startY0;
							else
								y0 = -1;
						}
					} else {
						if (startFitY0 <= 0) {
							y0 = (y * w0 + wCenter) / w;
						} else {
							if (y > startFitY0 && y <= endFitY0)
								y0 = (y - startFitY0) * h0 / lenFitY0;
							else
								y0 = -1;
						}
					}
				} else {
					if (hw0 > wh0) {
						y0 = (y * h0 + hCenter) / h;
					} else {
						y0 = (y - hCenter) * w0 / w + h0 / 2;
					}
				}
			} else
				y0 = -1;

			int y2;
			if (h2 != 0 && w2 != 0) {
				if (h2 >= h || w2 >= w) {
					if (hw2 > wh2) {
						if (startY2 <= 0) {
							y2 = (y * h2 + hCenter) / h;
						} else {
							if (y > startY2 && y <= endY2)
								y2 = y - startY2;
							else
								y2 = -1;
						}
					} else {
						if (startFitY2 <= 0) {
							y2 = (y * w2 + wCenter) / w;
						} else {
							if (y > startFitY2 && y <= endFitY2)
								y2 = (y - startFitY2) * h2 / lenFitY2;
							else
								y2 = -1;
						}
					}
				} else {
					if (hw2 > wh2) {
						y2 = (y * h2 + hCenter) / h;
					} else {
						y2 = (y - hCenter) * w2 / w + h2 / 2;
					}
				}
			} else
				y2 = -1;

			int offset = y * w;
			for (int x = 0; x < w; x++) {
				int p0;
				if (y0 >= 0) {
					int x0;
					if (w0 != 0 && h0 != 0) {
						if (h0 >= h || w0 >= w) {
							if (wh0 > hw0) {
								if (startX0 <= 0) {
									x0 = (x * w0 + wCenter) / w;
								} else {
									if (x > startX0 && x <= endX0)
										x0 = x - startX0;
									else
										x0 = -1;
								}
							} else {
								if (startFitX0 <= 0) {
									x0 = (x * h0 + hCenter) / h;
								} else {
									if (x > startFitX0 && x <= endFitX0)
										x0 = (x - startFitX0) * w0 / lenFitX0;
									else
										x0 = -1;
								}
							}
						} else {
							if (hw0 > wh0) {
								x0 = (x - wCenter) * h0 / h + w0 / 2;
							} else {
								x0 = (x * w0 + wCenter) / w;
							}
						}
					} else
						x0 = -1;
					p0 = getPixel(x0, y0, w0, pixels);
				} else
					p0 = black;

				int p2;
				int xx = x + offset;
				int v = visible[x];
				if (y2 < 0) {
					if (p0 == black) {
						for (int i = 0; i < nbSteps; i++)
							res[xx + i * size] = black;
						continue;
					}
					// Outside the new picture, a column is black up to its frame v and then shows
					// the old pixel mixed with black.
					for (int i = 0; i < nbSteps; i++)
						if (v < i)
							res[xx + i * size] = ImageMath.mixColorsRGB(
									((i + 1) << 10) / (nbSteps + 1), p0, black);
						else
							res[xx + i * size] = black;
				} else {
					int x2;
					if (w2 != 0 && h2 != 0) {
						if (h2 >= h || w2 >= w) {
							if (wh2 > hw2) {
								if (startX2 <= 0) {
									x2 = (x * w2 + wCenter) / w;
								} else {
									if (x > startX2 && x <= endX2)
										x2 = x - startX2;
									else
										x2 = -1;
								}
							} else {
								if (startFitX2 <= 0) {
									x2 = (x * h2 + hCenter) / h;
								} else {
									if (x > startFitX2 && x <= endFitX2)
										x2 = (x - startFitX2) * w2 / lenFitX2;
									else
										x2 = -1;
								}
							}
						} else {
							if (hw2 > wh2) {
								x2 = (x - wCenter) * h2 / h + w2 / 2;
							} else {
								x2 = (x * w2 + wCenter) / w;
							}
						}
					} else
						x2 = -1;
					p2 = getPixel(x2, y2, w2, pixels2);
					// From frame v+1 the column shows the new pixel. Before that it shows the old
					// pixel mixed with black by weight ((i+1)<<10)/(nbSteps+1).
					for (int i = 0; i < nbSteps; i++) {
						if (v < i)
							res[xx + i * size] = p2;
						else
							res[xx + i * size] = ImageMath.mixColorsRGB(
									((i + 1) << 10) / (nbSteps + 1), p0, black);
					}
				}

			}
		}
	}

	/**
	 * Cross-fades while sliding the new picture in. Frame i reads it (nbSteps-i)*w2/nbSteps of its
	 * columns further right than the fitted position, so the picture appears shifted left and
	 * moves right frame by frame.
	 */
	public void mixNewRight(int[] res, int[] pixels, int w0,
			int h0, int[] pixels2, int w2, int h2, int nbSteps) {
		final int h = height;
		final int w = width;
		final int size = width * height;
		final int black = Color.argb(255, 0, 0, 0);
		final int wCenter = w / 2;

		int startX0 = wCenter - w0 / 2;
		int endX0 = startX0 + w0;
		int wh0 = w0 * h;
		int hw0 = h0 * w;
		int fitW0 = 0;
		if (h0 != 0) {
			fitW0 = wh0 / h0;
		}
		int startFitX0 = wCenter - fitW0 / 2;
		int endFitX0 = startFitX0 + fitW0;
		int lenFitX0 = endFitX0 - startFitX0;
		
		int startX2 = wCenter - w2 / 2;
		int endX2 = startX2 + w2;
		int wh2 = w2 * h;
		int hw2 = h2 * w;
		int fitW2 = 0;
		if (h2 != 0) {
			fitW2 = wh2 / h2;
		}
		int startFitX2 = wCenter - fitW2 / 2;
		int endFitX2 = startFitX2 + fitW2;
		int lenFitX2 = endFitX2 - startFitX2;

		int hCenter = h / 2;				
		int startY2 = hCenter - h2 / 2;
		int endY2 = startY2 + h2;
		int fitH2 = 0;
		if (w2 != 0) {
			fitH2 = hw2 / w2;
		}
		int startFitY2 = hCenter - fitH2 / 2;
		int endFitY2 = startFitY2 + fitH2;
		int lenFitY2 = endFitY2 - startFitY2;
		
		int startY0 = hCenter - h0 / 2;
		int endY0 = startY0 + h0;
		int fitH0 = 0;
		if (w0 != 0) {
			fitH0 = hw0 / w0;
		}
		int startFitY0 = hCenter - fitH0 / 2;
		int endFitY0 = startFitY0 + fitH0;
		int lenFitY0 = endFitY0 - startFitY0;


		for (int y = 0; y < h; y++) {
			int y0;
			if (h0 != 0 && w0 != 0) {
				if (h0 >= h || w0 >= w) {
					if (hw0 > wh0) {
						if (startY0 <= 0) {
							y0 = (y * h0 + hCenter) / h;
						} else {
							if (y > startY0 && y <= endY0)
								y0 = y - startY0;
							else
								y0 = -1;
						}
					} else {
						if (startFitY0 <= 0) {
							y0 = (y * w0 + wCenter) / w;
						} else {
							if (y > startFitY0 && y <= endFitY0)
								y0 = (y - startFitY0) * h0 / lenFitY0;
							else
								y0 = -1;
						}
					}
				} else {
					if (hw0 > wh0) {
						y0 = (y * h0 + hCenter) / h;
					} else {
						y0 = (y - hCenter) * w0 / w + h0 / 2;
					}
				}
			} else
				y0 = -1;

			int y2;
			if (h2 != 0 && w2 != 0) {
				if (h2 >= h || w2 >= w) {
					if (hw2 > wh2) {
						if (startY2 <= 0) {
							y2 = (y * h2 + hCenter) / h;
						} else {
							if (y > startY2 && y <= endY2)
								y2 = y - startY2;
							else
								y2 = -1;
						}
					} else {
						if (startFitY2 <= 0) {
							y2 = (y * w2 + wCenter) / w;
						} else {
							if (y > startFitY2 && y <= endFitY2)
								y2 = (y - startFitY2) * h2 / lenFitY2;
							else
								y2 = -1;
						}
					}
				} else {
					if (hw2 > wh2) {
						y2 = (y * h2 + hCenter) / h;
					} else {
						y2 = (y - hCenter) * w2 / w + h2 / 2;
					}
				}
			} else
				y2 = -1;

			int offset = y * w;
			for (int x = 0; x < w; x++) {
				int p0;
				if (y0 >= 0) {
					int x0;
					if (w0 != 0 && h0 != 0) {
						if (h0 >= h || w0 >= w) {
							if (wh0 > hw0) {
								if (startX0 <= 0) {
									x0 = (x * w0 + wCenter) / w;
								} else {
									if (x > startX0 && x <= endX0)
										x0 = x - startX0;
									else
										x0 = -1;
								}
							} else {
								if (startFitX0 <= 0) {
									x0 = (x * h0 + hCenter) / h;
								} else {
									if (x > startFitX0 && x <= endFitX0)
										x0 = (x - startFitX0) * w0 / lenFitX0;
									else
										x0 = -1;
								}
							}
						} else {
							if (hw0 > wh0) {
								x0 = (x - wCenter) * h0 / h + w0 / 2;
							} else {
								x0 = (x * w0 + wCenter) / w;
							}
						}
					} else
						x0 = -1;
					p0 = getPixel(x0, y0, w0, pixels);
				} else
					p0 = black;

				int p2;
				int xx = x + offset;
				if (y2 < 0) {
					if (p0 == black) {
						for (int i = 0; i < nbSteps; i++)
							res[xx + i * size] = black;
						continue;
					}
					for (int i = 0; i < nbSteps; i++)
						res[xx + i * size] = ImageMath.mixColorsRGB(((i + 1) << 10)
								/ (nbSteps + 1), 
								p0, black);
				} else {
					int x2;
					if (w2 != 0 && h2 != 0) {
						if (h2 >= h || w2 >= w) {
							if (wh2 > hw2) {
								if (startX2 <= 0) {
									x2 = (x * w2 + wCenter) / w;
								} else {
									if (x > startX2 && x <= endX2)
										x2 = x - startX2;
									else
										x2 = -1;
								}
							} else {
								if (startFitX2 <= 0) {
									x2 = (x * h2 + hCenter) / h;
								} else {
									if (x > startFitX2 && x <= endFitX2)
										x2 = (x - startFitX2) * w2 / lenFitX2;
									else
										x2 = -1;
								}
							}
						} else {
							if (hw2 > wh2) {
								x2 = (x - wCenter) * h2 / h + w2 / 2;
							} else {
								x2 = (x * w2 + wCenter) / w;
							}
						}
					} else
						x2 = -1;

					for (int i = 0; i < nbSteps; i++) {
						int xxx = xx + i * size;
						// For w2 = 1200 and 16 steps the shift is 1200 at frame 0, where every
						// read is past the edge and black, and 75 at frame 15. The last frame
						// therefore stops 75 picture columns short of the fitted position.
						p2 = getPixel(x2+ ((nbSteps - i) * w2 / nbSteps), y2, w2, pixels2);
						res[xxx] = ImageMath.mixColorsRGB(((i + 1) << 10)
								/ (nbSteps + 1), p0, p2);
					}
				}

			}
		}
	}

	/**
	 * Mirror of mixNewRight: frame i reads (nbSteps-i)*w2/nbSteps columns to the left, so the new
	 * picture enters shifted right and moves left while the weight grows.
	 */
	public void mixNewLeft(int[] res, int[] pixels, int w0,
			int h0, int[] pixels2, int w2, int h2, int nbSteps) {
		final int h = height;
		final int w = width;
		final int size = width * height;
		final int black = Color.argb(255, 0, 0, 0);
		final int wCenter = w / 2;

		int startX0 = wCenter - w0 / 2;
		int endX0 = startX0 + w0;
		int wh0 = w0 * h;
		int hw0 = h0 * w;
		int fitW0 = 0;
		if (h0 != 0) {
			fitW0 = wh0 / h0;
		}
		int startFitX0 = wCenter - fitW0 / 2;
		int endFitX0 = startFitX0 + fitW0;
		int lenFitX0 = endFitX0 - startFitX0;
		
		int startX2 = wCenter - w2 / 2;
		int endX2 = startX2 + w2;
		int wh2 = w2 * h;
		int hw2 = h2 * w;
		int fitW2 = 0;
		if (h2 != 0) {
			fitW2 = wh2 / h2;
		}
		int startFitX2 = wCenter - fitW2 / 2;
		int endFitX2 = startFitX2 + fitW2;
		int lenFitX2 = endFitX2 - startFitX2;

		int hCenter = h / 2;				
		int startY2 = hCenter - h2 / 2;
		int endY2 = startY2 + h2;
		int fitH2 = 0;
		if (w2 != 0) {
			fitH2 = hw2 / w2;
		}
		int startFitY2 = hCenter - fitH2 / 2;
		int endFitY2 = startFitY2 + fitH2;
		int lenFitY2 = endFitY2 - startFitY2;
		
		int startY0 = hCenter - h0 / 2;
		int endY0 = startY0 + h0;
		int fitH0 = 0;
		if (w0 != 0) {
			fitH0 = hw0 / w0;
		}
		int startFitY0 = hCenter - fitH0 / 2;
		int endFitY0 = startFitY0 + fitH0;
		int lenFitY0 = endFitY0 - startFitY0;


		for (int y = 0; y < h; y++) {
			int y0;
			if (h0 != 0 && w0 != 0) {
				if (h0 >= h || w0 >= w) {
					if (hw0 > wh0) {
						if (startY0 <= 0) {
							y0 = (y * h0 + hCenter) / h;
						} else {
							if (y > startY0 && y <= endY0)
								y0 = y - startY0;
							else
								y0 = -1;
						}
					} else {
						if (startFitY0 <= 0) {
							y0 = (y * w0 + wCenter) / w;
						} else {
							if (y > startFitY0 && y <= endFitY0)
								y0 = (y - startFitY0) * h0 / lenFitY0;
							else
								y0 = -1;
						}
					}
				} else {
					if (hw0 > wh0) {
						y0 = (y * h0 + hCenter) / h;
					} else {
						y0 = (y - hCenter) * w0 / w + h0 / 2;
					}
				}
			} else
				y0 = -1;

			int y2;
			if (h2 != 0 && w2 != 0) {
				if (h2 >= h || w2 >= w) {
					if (hw2 > wh2) {
						if (startY2 <= 0) {
							y2 = (y * h2 + hCenter) / h;
						} else {
							if (y > startY2 && y <= endY2)
								y2 = y - startY2;
							else
								y2 = -1;
						}
					} else {
						if (startFitY2 <= 0) {
							y2 = (y * w2 + wCenter) / w;
						} else {
							if (y > startFitY2 && y <= endFitY2)
								y2 = (y - startFitY2) * h2 / lenFitY2;
							else
								y2 = -1;
						}
					}
				} else {
					if (hw2 > wh2) {
						y2 = (y * h2 + hCenter) / h;
					} else {
						y2 = (y - hCenter) * w2 / w + h2 / 2;
					}
				}
			} else
				y2 = -1;

			int offset = y * w;
			for (int x = 0; x < w; x++) {
				int p0;
				if (y0 >= 0) {
					int x0;
					if (w0 != 0 && h0 != 0) {
						if (h0 >= h || w0 >= w) {
							if (wh0 > hw0) {
								if (startX0 <= 0) {
									x0 = (x * w0 + wCenter) / w;
								} else {
									if (x > startX0 && x <= endX0)
										x0 = x - startX0;
									else
										x0 = -1;
								}
							} else {
								if (startFitX0 <= 0) {
									x0 = (x * h0 + hCenter) / h;
								} else {
									if (x > startFitX0 && x <= endFitX0)
										x0 = (x - startFitX0) * w0 / lenFitX0;
									else
										x0 = -1;
								}
							}
						} else {
							if (hw0 > wh0) {
								x0 = (x - wCenter) * h0 / h + w0 / 2;
							} else {
								x0 = (x * w0 + wCenter) / w;
							}
						}
					} else
						x0 = -1;
					p0 = getPixel(x0, y0, w0, pixels);
				} else
					p0 = black;

				int p2;
				int xx = x + offset;
				if (y2 < 0) {
					if (p0 == black) {
						for (int i = 0; i < nbSteps; i++)
							res[xx + i * size] = black;
						continue;
					}
					for (int i = 0; i < nbSteps; i++)
						res[xx + i * size] = ImageMath.mixColorsRGB(((i + 1) << 10)
								/ (nbSteps + 1), 
								p0, black);
				} else {
					int x2;
					if (w2 != 0 && h2 != 0) {
						if (h2 >= h || w2 >= w) {
							if (wh2 > hw2) {
								if (startX2 <= 0) {
									x2 = (x * w2 + wCenter) / w;
								} else {
									if (x > startX2 && x <= endX2)
										x2 = x - startX2;
									else
										x2 = -1;
								}
							} else {
								if (startFitX2 <= 0) {
									x2 = (x * h2 + hCenter) / h;
								} else {
									if (x > startFitX2 && x <= endFitX2)
										x2 = (x - startFitX2) * w2 / lenFitX2;
									else
										x2 = -1;
								}
							}
						} else {
							if (hw2 > wh2) {
								x2 = (x - wCenter) * h2 / h + w2 / 2;
							} else {
								x2 = (x * w2 + wCenter) / w;
							}
						}
					} else
						x2 = -1;

					for (int i = 0; i < nbSteps; i++) {
						int xxx = xx + i * size;
						// At frame 0 the shift equals w2, so x2 - w2 is negative for every column
						// and the new side reads black.
						p2 = getPixel(x2
								- ((nbSteps - i) * w2 / nbSteps), y2, w2,
								pixels2);
						res[xxx] = ImageMath.mixColorsRGB(((i + 1) << 10)
								/ (nbSteps + 1), p0, p2);
					}
				}

			}
		}
	}

	/**
	 * Slides the new picture in from the right as mixNewLeft does, but draws it opaque. Where the
	 * shifted picture lands, it replaces the old pixel outright. Elsewhere the old pixel is mixed
	 * with black by the growing weight.
	 */
	public void mix2NewLeft(int[] res, int[] pixels, int w0,
			int h0, int[] pixels2, int w2, int h2, int nbSteps) {
		final int h = height;
		final int w = width;
		final int size = width * height;
		final int black = Color.argb(255, 0, 0, 0);
		final int wCenter = w / 2;

		int startX0 = wCenter - w0 / 2;
		int endX0 = startX0 + w0;
		int wh0 = w0 * h;
		int hw0 = h0 * w;
		int fitW0 = 0;
		if (h0 != 0) {
			fitW0 = wh0 / h0;
		}
		int startFitX0 = wCenter - fitW0 / 2;
		int endFitX0 = startFitX0 + fitW0;
		int lenFitX0 = endFitX0 - startFitX0;
		
		int startX2 = wCenter - w2 / 2;
		int endX2 = startX2 + w2;
		int wh2 = w2 * h;
		int hw2 = h2 * w;
		int fitW2 = 0;
		if (h2 != 0) {
			fitW2 = wh2 / h2;
		}
		int startFitX2 = wCenter - fitW2 / 2;
		int endFitX2 = startFitX2 + fitW2;
		int lenFitX2 = endFitX2 - startFitX2;

		int hCenter = h / 2;				
		int startY2 = hCenter - h2 / 2;
		int endY2 = startY2 + h2;
		int fitH2 = 0;
		if (w2 != 0) {
			fitH2 = hw2 / w2;
		}
		int startFitY2 = hCenter - fitH2 / 2;
		int endFitY2 = startFitY2 + fitH2;
		int lenFitY2 = endFitY2 - startFitY2;
		
		int startY0 = hCenter - h0 / 2;
		int endY0 = startY0 + h0;
		int fitH0 = 0;
		if (w0 != 0) {
			fitH0 = hw0 / w0;
		}
		int startFitY0 = hCenter - fitH0 / 2;
		int endFitY0 = startFitY0 + fitH0;
		int lenFitY0 = endFitY0 - startFitY0;

		for (int y = 0; y < h; y++) {
			int y0;
			if (h0 != 0 && w0 != 0) {
				if (h0 >= h || w0 >= w) {
					if (hw0 > wh0) {
						if (startY0 <= 0) {
							y0 = (y * h0 + hCenter) / h;
						} else {
							if (y > startY0 && y <= endY0)
								y0 = y - startY0;
							else
								y0 = -1;
						}
					} else {
						if (startFitY0 <= 0) {
							y0 = (y * w0 + wCenter) / w;
						} else {
							if (y > startFitY0 && y <= endFitY0)
								y0 = (y - startFitY0) * h0 / lenFitY0;
							else
								y0 = -1;
						}
					}
				} else {
					if (hw0 > wh0) {
						y0 = (y * h0 + hCenter) / h;
					} else {
						y0 = (y - hCenter) * w0 / w + h0 / 2;
					}
				}
			} else
				y0 = -1;

			int y2;
			if (h2 != 0 && w2 != 0) {
				if (h2 >= h || w2 >= w) {
					if (hw2 > wh2) {
						if (startY2 <= 0) {
							y2 = (y * h2 + hCenter) / h;
						} else {
							if (y > startY2 && y <= endY2)
								y2 = y - startY2;
							else
								y2 = -1;
						}
					} else {
						if (startFitY2 <= 0) {
							y2 = (y * w2 + wCenter) / w;
						} else {
							if (y > startFitY2 && y <= endFitY2)
								y2 = (y - startFitY2) * h2 / lenFitY2;
							else
								y2 = -1;
						}
					}
				} else {
					if (hw2 > wh2) {
						y2 = (y * h2 + hCenter) / h;
					} else {
						y2 = (y - hCenter) * w2 / w + h2 / 2;
					}
				}
			} else
				y2 = -1;

			int offset = y * w;
			for (int x = 0; x < w; x++) {
				int p0;
				if (y0 >= 0) {
					int x0;
					if (w0 != 0 && h0 != 0) {
						if (h0 >= h || w0 >= w) {
							if (wh0 > hw0) {
								if (startX0 <= 0) {
									x0 = (x * w0 + wCenter) / w;
								} else {
									if (x > startX0 && x <= endX0)
										x0 = x - startX0;
									else
										x0 = -1;
								}
							} else {
								if (startFitX0 <= 0) {
									x0 = (x * h0 + hCenter) / h;
								} else {
									if (x > startFitX0 && x <= endFitX0)
										x0 = (x - startFitX0) * w0 / lenFitX0;
									else
										x0 = -1;
								}
							}
						} else {
							if (hw0 > wh0) {
								x0 = (x - wCenter) * h0 / h + w0 / 2;
							} else {
								x0 = (x * w0 + wCenter) / w;
							}
						}
					} else
						x0 = -1;
					p0 = getPixel(x0, y0, w0, pixels);
				} else
					p0 = black;

				int p2;
				int xx = x + offset;
				if (y2 < 0) {
					if (p0 == black) {
						for (int i = 0; i < nbSteps; i++)
							res[xx + i * size] = black;
						continue;
					}
					for (int i = 0; i < nbSteps; i++)
						res[xx + i * size] = ImageMath.mixColorsRGB(((i + 1) << 10)
								/ (nbSteps + 1), 
								p0, black);
				} else {
					int x2;
					if (w2 != 0 && h2 != 0) {
						if (h2 >= h || w2 >= w) {
							if (wh2 > hw2) {
								if (startX2 <= 0) {
									x2 = (x * w2 + wCenter) / w;
								} else {
									if (x > startX2 && x <= endX2)
										x2 = x - startX2;
									else
										x2 = -1;
								}
							} else {
								if (startFitX2 <= 0) {
									x2 = (x * h2 + hCenter) / h;
								} else {
									if (x > startFitX2 && x <= endFitX2)
										x2 = (x - startFitX2) * w2 / lenFitX2;
									else
										x2 = -1;
								}
							}
						} else {
							if (hw2 > wh2) {
								x2 = (x - wCenter) * h2 / h + w2 / 2;
							} else {
								x2 = (x * w2 + wCenter) / w;
							}
						}
					} else
						x2 = -1;

					for (int i = 0; i < nbSteps; i++) {
						int xxx = xx + i * size;
						p2 = getPixel(x2 - (nbSteps - i) * w2 / nbSteps,
								y2, w2, pixels2);
						// p2 is black on this branch, so this mix takes the old pixel toward
						// black.
						if (p2 == black)
							res[xxx] = ImageMath.mixColorsRGB(((i + 1) << 10)
									/ (nbSteps + 1), 
									p0, p2);
						else
							res[xxx] = p2;
					}
				}

			}
		}
	}

	/**
	 * Pushes the old picture out to the left while the new one slides in from the right. Frame i
	 * reads the old picture i*w0/nbSteps columns further right and the new one
	 * (nbSteps-i)*w2/nbSteps columns further left. It shows the new pixel where it exists and the
	 * shifted old pixel elsewhere, without mixing.
	 */
	public void pushNewLeft(int[] res, int[] pixels, int w0, int h0,
			int[] pixels2, int w2, int h2, int nbSteps) {
		final int h = height;
		final int w = width;
		final int size = width * height;
		final int black = Color.argb(255, 0, 0, 0);
		final int wCenter = w / 2;

		int startX0 = wCenter - w0 / 2;
		int endX0 = startX0 + w0;
		int wh0 = w0 * h;
		int hw0 = h0 * w;
		int fitW0 = 0;
		if (h0 != 0) {
			fitW0 = wh0 / h0;
		}
		int startFitX0 = wCenter - fitW0 / 2;
		int endFitX0 = startFitX0 + fitW0;
		int lenFitX0 = endFitX0 - startFitX0;
		
		int startX2 = wCenter - w2 / 2;
		int endX2 = startX2 + w2;
		int wh2 = w2 * h;
		int hw2 = h2 * w;
		int fitW2 = 0;
		if (h2 != 0) {
			fitW2 = wh2 / h2;
		}
		int startFitX2 = wCenter - fitW2 / 2;
		int endFitX2 = startFitX2 + fitW2;
		int lenFitX2 = endFitX2 - startFitX2;

		int hCenter = h / 2;				
		int startY2 = hCenter - h2 / 2;
		int endY2 = startY2 + h2;
		int fitH2 = 0;
		if (w2 != 0) {
			fitH2 = hw2 / w2;
		}
		int startFitY2 = hCenter - fitH2 / 2;
		int endFitY2 = startFitY2 + fitH2;
		int lenFitY2 = endFitY2 - startFitY2;
		
		int startY0 = hCenter - h0 / 2;
		int endY0 = startY0 + h0;
		int fitH0 = 0;
		if (w0 != 0) {
			fitH0 = hw0 / w0;
		}
		int startFitY0 = hCenter - fitH0 / 2;
		int endFitY0 = startFitY0 + fitH0;
		int lenFitY0 = endFitY0 - startFitY0;

		for (int y = 0; y < h; y++) {
			int y0;
			if (h0 != 0 && w0 != 0) {
				if (h0 >= h || w0 >= w) {
					if (hw0 > wh0) {
						if (startY0 <= 0) {
							y0 = (y * h0 + hCenter) / h;
						} else {
							if (y > startY0 && y <= endY0)
								y0 = y - startY0;
							else
								y0 = -1;
						}
					} else {
						if (startFitY0 <= 0) {
							y0 = (y * w0 + wCenter) / w;
						} else {
							if (y > startFitY0 && y <= endFitY0)
								y0 = (y - startFitY0) * h0 / lenFitY0;
							else
								y0 = -1;
						}
					}
				} else {
					if (hw0 > wh0) {
						y0 = (y * h0 + hCenter) / h;
					} else {
						y0 = (y - hCenter) * w0 / w + h0 / 2;
					}
				}
			} else
				y0 = -1;

			int y2;
			if (h2 != 0 && w2 != 0) {
				if (h2 >= h || w2 >= w) {
					if (hw2 > wh2) {
						if (startY2 <= 0) {
							y2 = (y * h2 + hCenter) / h;
						} else {
							if (y > startY2 && y <= endY2)
								y2 = y - startY2;
							else
								y2 = -1;
						}
					} else {
						if (startFitY2 <= 0) {
							y2 = (y * w2 + wCenter) / w;
						} else {
							if (y > startFitY2 && y <= endFitY2)
								y2 = (y - startFitY2) * h2 / lenFitY2;
							else
								y2 = -1;
						}
					}
				} else {
					if (hw2 > wh2) {
						y2 = (y * h2 + hCenter) / h;
					} else {
						y2 = (y - hCenter) * w2 / w + h2 / 2;
					}
				}
			} else
				y2 = -1;

			int offset = y * w;
			for (int x = 0; x < w; x++) {
				int p0;
				// Starts at 0 so that it is assigned on every path. It is read only when p0 holds
				// the 0 marker set below.
				int x0 = 0;
				if (y0 >= 0) {
					if (w0 != 0 && h0 != 0) {
						if (h0 >= h || w0 >= w) {
							if (wh0 > hw0) {
								if (startX0 <= 0) {
									x0 = (x * w0 + wCenter) / w;
								} else {
									if (x > startX0 && x <= endX0)
										x0 = x - startX0;
									else
										x0 = -1;
								}
							} else {
								if (startFitX0 <= 0) {
									x0 = (x * h0 + hCenter) / h;
								} else {
									if (x > startFitX0 && x <= endFitX0)
										x0 = (x - startFitX0) * w0 / lenFitX0;
									else
										x0 = -1;
								}
							}
						} else {
							if (hw0 > wh0) {
								x0 = (x - wCenter) * h0 / h + w0 / 2;
							} else {
								x0 = (x * w0 + wCenter) / w;
							}
						}
					} else
						x0 = -1;
					// 0 marks a pixel of the old picture, read again at each step
					p0 = 0;
				} else
					p0 = black;

				int p2;
				int xx = x + offset;
				if (y2 < 0) {
					// 0 differs from opaque black, so only rows outside the old picture are all
					// black here.
					if (p0 == black) {
						for (int i = 0; i < nbSteps; i++)
							res[xx + i * size] = black;
						continue;
					}
					for (int i = 0; i < nbSteps; i++) {
						int xxx = xx + i * size;
						// For w0 = 1200 and 16 steps, the old picture moves 75 of its columns per
						// frame. Reads past its right edge are black.
						p0 = getPixel(x0+ (i * w0 / nbSteps),y0,w0, pixels);
						res[xxx] = p0;
					}
				} else {
					int x2;
					if (w2 != 0 && h2 != 0) {
						if (h2 >= h || w2 >= w) {
							if (wh2 > hw2) {
								if (startX2 <= 0) {
									x2 = (x * w2 + wCenter) / w;
								} else {
									if (x > startX2 && x <= endX2)
										x2 = x - startX2;
									else
										x2 = -1;
								}
							} else {
								if (startFitX2 <= 0) {
									x2 = (x * h2 + hCenter) / h;
								} else {
									if (x > startFitX2 && x <= endFitX2)
										x2 = (x - startFitX2) * w2 / lenFitX2;
									else
										x2 = -1;
								}
							}
						} else {
							if (hw2 > wh2) {
								x2 = (x - wCenter) * h2 / h + w2 / 2;
							} else {
								x2 = (x * w2 + wCenter) / w;
							}
						}
					} else
						x2 = -1;

					for (int i = 0; i < nbSteps; i++) {
						int xxx = xx + i * size;
						// At frame 0 the shift is w2, so the new picture lies entirely off to the
						// right and every read is black.
						p2 = getPixel(x2 - (nbSteps - i) * w2 / nbSteps,y2,w2, pixels2);
						// Where the sliding new picture has nothing, the old picture's shifted
						// pixel shows. Rows outside the old picture stay black.
						if (p2 == black)
							if(p0==0)
								res[xxx] = getPixel(x0+(i * w0 / nbSteps),y0,w0,pixels);
							else
								res[xxx] = black;
						else
							res[xxx] = p2;
					}
				}

			}
		}
	}

	/**
	 * Reads pixel (x, y) of a row-major picture w pixels wide. Negative coordinates, x at or above w,
	 * and indexes past the array give opaque black. Callers pass -1 to ask for black, and every
	 * transition tests for that exact value to find a picture's edge, so a truly black pixel is
	 * treated like the outside.
	 */
	private int getPixel(int x, int y, int w, int[] pix) {
		int p;
		if (x < 0 || y < 0 || x >= w) {
			p = Color.argb(255, 0, 0, 0);
		} else {
			// Rows past the last are caught by the length test, not by a height check.
			int xp = x + y * w;
			if (xp >= pix.length)
				p = Color.argb(255, 0, 0, 0);
			else
				p = pix[xp];
		}
		return p;
	}
	
	/**
	 * Maps screen coordinate i, on an axis W long, to a coordinate in a picture that is w long on
	 * that axis; h and H are the picture's and the screen's other axis. It returns -1 for outside
	 * the picture and for any zero size. The rule matches the inline one for pictures at least as
	 * large as the screen: with w = w0, W = width, h = h0 and H = height it gives their x0.
	 */
	private int norm(int i, int w, int W, int h, int H) {
		int x = -1;
		
		if (h!=0 && w!=0){
			// w*H > h*W means the picture is relatively longer on this axis, so it spans W. With i
			// = 240, w = 1200 and W = 480, this gives (288000 + 240)/480 = 600.
			if (w*H > h * W) {
				int center = W/2;
				int startX = center - w/2;
				int endX = startX + w;
				if (startX <= 0) {
					x = (i * w + center) / W;
				} else {
					if (i > startX && i <= endX)
						x = i - startX;
					else x = -1;
				}
			}
			else {
				// Otherwise the picture spans H on the other axis. fitW is its length here at that
				// scale, centred between startFitX and endFitX. With w = 600, h = 1600, W = 480
				// and H = 800, fitW is 300, the band is (90, 390], and i = 240 maps to 300.
				int fitW = w*H/h;
				int center = W/2;
				int startFitX = center - fitW/2;
				int endFitX = startFitX + fitW;
				if(startFitX <=0) {
					x = (i * h + H/2) / H;
				}
				else {
					if (i > startFitX && i <= endFitX)
						x = (i - startFitX) * w / (endFitX-startFitX);
					else x = -1;
				}
			}
		}
		return x;
	}


	/**
	 * Loads f as a square drawable taille pixels a side. It reads the size, subsamples by a power
	 * of two derived from the size ratio, and wraps the bitmap so that layouts measure it as
	 * taille by taille. taille must not be 0, since the divisions below would then throw
	 * ArithmeticException.
	 */
	public Drawable loadImageMini(File f, final int taille) throws FileNotFoundException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(f, options);
		// Takes the larger of the two integer ratios: a 4000x3000 picture with taille 96 gives 41
		// and 31, so 41.
		int iScale = options.outWidth / taille;
		int jScale= options.outHeight / taille;
		int scale = iScale > jScale
				? iScale
				: jScale;
		// Rounds down to a power of two and caps the result at 1024: 41 becomes 32 and 3 becomes
		// 2, while 2, 1 and 0 pass unchanged. The 4000x3000 example then decodes at about 125x93.
		if (scale > 1024)
			scale = 1024;
		else if (scale > 512)
			scale = 512;
		else if (scale > 256)
			scale = 256;
		else if (scale > 128)
			scale = 128;
		else if (scale > 64)
			scale = 64;
		else if (scale > 32)
			scale = 32;
		else if (scale > 16)
			scale = 16;
		else if (scale > 8)
			scale = 8;
		else if (scale > 4)
			scale = 4;
		else if (scale > 2)
			scale = 2;
		options.inSampleSize = scale;
		options.inJustDecodeBounds = false;
		Log.i("LoadImage", "Scale(" + iScale + "," + jScale + ") :"
				+ scale + " From Width:" +options.outWidth+ " Height:" + options.outHeight);
		Bitmap bmImg = decode(f, options);
		// Overriding the intrinsic and minimum sizes makes anything that sizes itself from the
		// drawable give it a taille square, whatever the bitmap's own shape.
		Drawable res = new BitmapDrawable(bmImg) {
			@Override
			public int getIntrinsicWidth() {
				return taille;
			}
			@Override
			public int getIntrinsicHeight() {
				return taille;
			}
			@Override
			public int getMinimumWidth() {
				return taille;
			}
			@Override
			public int getMinimumHeight() {
				return taille;
			}
		};
		// The bounds match the reported size, so the bitmap is drawn into that square from the
		// start.
		res.setBounds(0, 0, taille, taille);
		return res;
	}
}
