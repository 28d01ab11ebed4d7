/*
 * Runs a full-screen slideshow of the image files whose paths arrive in the launching intent. A
 * worker thread picks an index, loads that bitmap and fades it in step by step. The worker never
 * touches views itself: it hands each view update to the main-thread handler through postRunnable,
 * which blocks until the update has run, so the steps stay in order. Gestures and menu items steer
 * the worker through shared flags (pause, saute, previous, forceNext, scroll, finish) and by
 * interrupting it. A paused picture can be reloaded at full size and panned or zoomed through a
 * matrix. A separate thread lists the files into a list of arrays, and a flat index is mapped onto
 * those arrays.
 */
package net.selvania.imView;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import net.selvania.imView.diaporama.Diaporama;
import net.selvania.imView.diaporama.Ordered;
import net.selvania.imView.diaporama.RandomDiaporama;
import net.selvania.imView.imaging.ImageMath;
import net.selvania.imView.imaging.ImageOp;
import net.selvania.imView.transition.FadeTransition;
import net.selvania.imView.transition.Transition;

public class Diapo extends Activity implements View.OnTouchListener, LengthGetter {
	public ImageView image;
	public ImageView overlay;
	public ImageView backFilter;
	private ImageView glassPane;
	/**
	 * Bitmap currently on screen; getMatrix, cleanTransition and makeZoom read it, and the worker
	 * replaces it after each fade.
	 */
	private Bitmap bmImg;
	/**
	 * Bitmap the worker has just loaded and is fading in over the current one.
	 */
	Bitmap bitmapBuff;
	public Bitmap oldBitmap;

	private int length;
	private int mProgressStatus = 0;
	private Handler mHandler = new Handler();
	private ProgressDialog mProgress;
	protected File currentFile;
	private Thread diapoThread;
	private boolean finish = false;
	/**
	 * Flat index picked from the history menu, or -1 for none; selectFileToShow resets it to -1
	 * once it has used it.
	 */
	private int forceNext = -1;
	protected Drawable histo2;
	protected Drawable histo1;
	protected Drawable histo0;

	/**
	 * The last three normalized indexes, newest in histo[0], shifted by normalizeAndHistorize;
	 * histo0..histo2 hold the matching thumbnails.
	 */
	private int[] histo = new int[3];
	/**
	 * A fling sets this to 255 and clearGlassPane lowers it by 2 until it reaches 0.
	 */
	private int glassPaneAlpha;
	/**
	 * One array per listed directory, or a one-element array per single image;
	 * CopyOnWriteArrayList lets the worker iterate while the listing thread still appends.
	 */
	private List<File[]> fileList;
	private String dir[];

	public static int ZERO_EDGES = 0;
	public static int CLAMP_EDGES = 1;
	public static int WRAP_EDGES = 2;

	/**
	 * In scroll mode, true makes a drag pan the picture and false makes a vertical drag zoom it.
	 */
	boolean move = true;
	float tx = 0, ty = 0;
	float zoom = 1;
	/**
	 * True while a paused picture is being handled: flings are ignored, onScroll acts, and the
	 * fade loop stops early.
	 */
	boolean scroll = false;

	GestureDetector gd = new GestureDetector(
			new GestureDetector.SimpleOnGestureListener() {
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					if (scroll) {
						return false;
					}

					// A leftward fling (negative velocity) skips ahead and a rightward one goes
					// back; both set saute and interrupt the worker so that any sleep, wait or
					// pause ends at once.
					if (velocityX < 0) {
						saute = true;
						diapoThread.interrupt();
						Log.i("ImDiapo", "Saute");
					} else if (velocityX > 0) {
						previous = true;
						saute = true;
						diapoThread.interrupt();
						Log.i("ImDiapo", "Previous");
					}
					// The glass pane turns opaque at once and the worker's next clearGlassPane
					// fades it out.
					glassPane.setAlpha(255);
					glassPaneAlpha = 255;

					return true;
				}

				public boolean onDoubleTapEvent(MotionEvent e) {
					// onSingleTapConfirmed is not overridden, so this returns
					// SimpleOnGestureListener's default of false.
					return onSingleTapConfirmed(e);
				}

				public boolean onDoubleTap(MotionEvent e) {
					if (scroll) {
						// A double tap within 1000 ms of the last drag counts as part of the drag
						// and does not toggle pause; for example, a drag at t=5000 and a tap at
						// t=5600 give 600, so the tap is ignored.
						long b = System.currentTimeMillis() - lastMove;
						Log.i("DIAPO", "Ecart entre les deux evenements:" + b);
						if (b < 1000)
							return onSingleTapConfirmed(e);
					}
					pause = !pause;
					if (pause)
						makeZoom();
					else
						makeUnzoom();
					return true;
				}

				long lastMove = 0;

				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						final float distanceX, final float distanceY) {
					Log.i("Zoom", "Scroll Event");
					if (!scroll)
						return false;
					lastMove = System.currentTimeMillis();
					Log.i("Zoom", "iscroll");
					// The zoom step is 0.03 below 1 and 0.1 from 1 up, then clamped to [0.1, 10];
					// for example, 0.98 becomes 1.01 and then 1.11.
					if (!move) {
						Log.i("Zoom", "iszoom");
						if (distanceY > 0) {
							zoom += (zoom < 1 ? 0.03 : 0.1);
						} else {
							zoom -= (zoom < 1 ? 0.03 : 0.1);
						}
						Log.i("Zoom", "iszoom2");
						if (zoom > 10)
							zoom = 10;
						if (zoom < 0.1)
							zoom = 0.1f;

					} else {
						Log.i("Zoom", "ismove");
						// The scroll distance runs from the new point back to the old one, so it
						// is subtracted to make the picture follow the finger.
						tx -= distanceX;
						ty -= distanceY;
					}
					final Matrix matrix = getMatrix();
					// Gesture callbacks run on the main thread, where postRunnable would wait on a
					// semaphore that only a runnable queued for this same thread can release, so
					// this post does not wait.
					postRunnableAsynch(new Runnable() {
						@Override
						public void run() {
							image.setImageMatrix(matrix);
							Log.i("Zoom", "scroll --- > Done");
						}
					});
					Log.i("Zoom", "c");

					return true;
				}
			});

	/**
	 * While true, doPause holds the worker; opening the options menu also sets it.
	 */
	boolean pause = false;
	/**
	 * Marks an interrupt as a skip: sleepInt and postRunnable swallow it instead of restoring the
	 * interrupt flag.
	 */
	boolean saute = false;
	long start;
	boolean previous = false;

	/**
	 * Set in onPause so that selectFileToShow stops recording lastFile.
	 */
	private boolean stop = false;

	@Override
	public Object onRetainNonConfigurationInstance() {
		if (lastFile != null)
			Log.i("ImView",
					"onRetainNonConfigurationInstance "
							+ lastFile.getAbsolutePath());
		else
			Log.i("ImView", "onRetainNonConfigurationInstance null");
		// After a configuration change, selectFileToShow gets this file back through
		// getLastNonConfigurationInstance and shows it in place of the chosen index while it is
		// non-null.
		return lastFile;
	}

	private File lastFile;
	ImageOp op;

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("SELVANIA", "Oncreate");
		super.onCreate(savedInstanceState);

		// When Main.isRotate() returns true, the screen is locked to portrait.
		if (Main.isRotate())
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Intent data = getIntent();
		Bundle b = data.getExtras();
		dir = b.getStringArray(getString(R.string.File));

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Supplies the screen width and height used for fitting and for every matrix here.
		op = new ImageOp(getWindowManager());

		mProgress = new ProgressDialog(this);
		mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setContentView(R.layout.main);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens; item "1" carries the oldest thumbnail and "3"
		// the newest, matching histo[2]..histo[0] in onOptionsItemSelected.
		menu.clear();
		MenuItem menuItem;
		menuItem = menu.add("1");
		menuItem.setIcon(histo2);
		menuItem = menu.add("2");
		menuItem.setIcon(histo1);
		menuItem = menu.add("3");
		menuItem.setIcon(histo0);
		menu.add("Zoom");
		if (pause)
			menu.add("Return");
		else
			menu.add("Pause");
		menu.add("Move");

		// Opening the menu pauses the show; the worker stays in doPause until an item clears
		// pause.
		pause = true;

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if ("1".equals(item.getTitle())) {
			Log.i("Choose", "1");
			// The worker skips diaporama.next for this pass and shows the chosen index; the pass
			// after it pauses the show.
			forceNext = histo[2];
			saute = true;
			pause = false;
			diapoThread.interrupt();

			return true;
		} else if ("2".equals(item.getTitle())) {
			Log.i("Choose", "2");
			forceNext = histo[1];
			saute = true;
			pause = false;
			diapoThread.interrupt();
			return true;
		} else if ("3".equals(item.getTitle())) {
			Log.i("Choose", "3");
			forceNext = histo[0];
			saute = true;
			pause = false;
			diapoThread.interrupt();
			return true;
		} else if ("Pause".equals(item.getTitle())) {

			// Pause always goes into pan mode with the full-size picture reloaded by makeZoom.
			pause = true;
			scroll = true;
			if (pause)
				makeZoom();
			else
				makeUnzoom();
			return true;
		} else if ("Return".equals(item.getTitle())) {
			// Return resumes the show, leaves scroll mode and fades out the glass pane.
			pause = false;
			scroll = false;
			if (pause)
				makeZoom();
			else
				makeUnzoom();
			return true;

		} else if ("Zoom".equals(item.getTitle())) {
			Log.i("Choose", "Zoom");
			// Zoom and Move only choose what a drag does; they do not pause the show.
			scroll = true;
			move = false;
			Main.showToast(R.drawable.loupe, "Zoom", this);
			return true;
		} else if ("Move".equals(item.getTitle())) {
			Log.i("Choose", "Zoom");
			scroll = true;
			move = true;
			Main.showToast(R.drawable.move, "Move", this);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		Log.i("SELVANIA", "onResume");
		super.onResume();
		// Each resume rebuilds the views and starts a new worker; finish must be false before that
		// so the new loop runs.
		finish = false;
		stop = false;
		diapo(dir);
		finish = false;
		Log.i("DIAPO", "onResume");
	}

	@Override
	protected void onPause() {
		Log.i("SELVANIA", "onPause");
		// stop is set first so that lastFile freezes; saute with the interrupt wakes the worker
		// from any sleep, finish ends its loop, and clearing pause lets doPause return.
		stop = true;
		super.onPause();
		pause = false;
		saute = true;
		finish = true;
		diapoThread.interrupt();
		Log.i("DIAPO", "onPause finished recyclage");

	}

	private Matrix getMatrix() {
		return getMatrix(tx, ty, zoom, getBmImg());
	}

	/**
	 * Scales first, then translates by the offset times the zoom. The offset is clamped so the
	 * picture's edges stay on screen and centred on any axis where the scaled picture is smaller.
	 * Example: screen width 480, image width 1000, zoom 1, tx -700: 1000-700-480 = -180 is below
	 * 0, so ntx = 480-1000 = -520.
	 */
	public Matrix getMatrix(float ntx, float nty, float nzoom, Bitmap b) {
		if (b == null)
			return new Matrix();

		ntx *= nzoom;
		nty *= nzoom;

		// A positive offset would leave a gap at the left or top edge.
		if (ntx > 0)
			ntx = 0;
		if (nty > 0)
			nty = 0;

		if (b.getWidth() * nzoom + ntx - op.width < 0)
			ntx = op.width - b.getWidth() * nzoom; // On peu descendre plus bas
													// que 0
		if (b.getHeight() * nzoom + nty - op.height < 0)
			nty = op.height - b.getHeight() * nzoom;
		// The centring checks come last, so they override the clamps; at zoom 0.4 a 1000-wide
		// image is 400 wide and ntx = (480-400)/2 = 40.
		if (op.width > b.getWidth() * nzoom)
			ntx = (op.width - b.getWidth() * nzoom) / 2;
		if (op.height > b.getHeight() * nzoom)
			nty = (op.height - b.getHeight() * nzoom) / 2;

		Matrix matrix = new Matrix();
		matrix.setScale(nzoom, nzoom);
		matrix.postTranslate(ntx, nty);

		return matrix;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the gesture detector; the views registered in diapo forward theirs
		// through onTouch.
		return gd.onTouchEvent(event);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Builds the four stacked views, starts listing the files, picks a random or ordered Diaporama
	 * from the preferences, and starts the worker.
	 */
	private void diapo(final String dir[]) {
		image = new ImageView(this);
		backFilter = new ImageView(this);
		overlay = new ImageView(this);
		glassPane = new ImageView(this);

		image.setOnTouchListener(this);
		backFilter.setOnTouchListener(this);
		overlay.setOnTouchListener(this);
		glassPane.setOnTouchListener(this);

		initListFile(dir);
		finish = false;

		FrameLayout.LayoutParams viewLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER_HORIZONTAL);
		FrameLayout layout = new FrameLayout(this);
		layout.setKeepScreenOn(true);
		// The order of addView sets the stacking: each later view lies above the earlier ones, so
		// the glass pane is on top.
		layout.addView(backFilter, viewLayout);
		layout.addView(image, viewLayout);
		layout.addView(overlay, viewLayout);
		layout.addView(glassPane, viewLayout);
		setContentView(layout);

		SharedPreferences settings = getSharedPreferences("MyPrefsFile",
				MODE_PRIVATE);
		final Diaporama diaporama;
		if (settings.getBoolean("RANDOM", true)) {
			diaporama = new RandomDiaporama();
		} else {
			diaporama = new Ordered();
		}

		// The minimum time in ms between the end of one fade and the start of the next, 2000 when
		// unset.
		final int transitionTime = settings.getInt("TRANSITION_TIME", 2000);
		diapoThread = new Thread("DiapoThread") {
			public void run() {

				setBmImg(null);

				final int w = op.width;
				final int h = op.height;

				long debut = 0;
				if (null != fileList) {
					int previousSel = -1;

					boolean nextPause = false;
					Transition fade = new FadeTransition();

					int sel = diaporama.init(Diapo.this);
					// The loop keeps going while not finished and either a skip is pending or
					// there is no interrupt; sleepInt restores the interrupt only when saute is
					// false, so an interrupt without a skip ends the loop.
					while (!finish && (saute || !isInterrupted())) {
						// A forced image pauses the show once it has been displayed
						boolean nextPauseTmp = false;
						try {
							if (forceNext < 0) {
								sel = diaporama.next();
								// When the index is the same as in the last pass, there is nothing
								// new: the worker waits 100 ms and asks again without reloading.
								if (sel == previousSel) {
									sleepInt(100);
									continue;
								}
								sel = normalizeAndHistorize(getLength(), sel);
							} else
								nextPauseTmp = true;

							if (getBmImg() == null)
								setBmImg(BitmapFactory.decodeByteArray(
										new byte[0], 0, 0));

							long startFade = System.currentTimeMillis();

							// A skip clears the glass pane and goes on at once; otherwise the
							// worker waits out the rest of the transition time, for example 1500
							// ms when the last fade ended 500 ms ago with 2000 set.
							if (saute)
								clearGlassPane();
							else if (startFade - debut < transitionTime)
								sleepInt((int) (transitionTime - (startFade - debut)));
							saute = false;
							currentFile = selectFileToShow(diaporama, sel);
							bitmapBuff = op.loadImage(true, currentFile);
							doPause();

							int ws = bitmapBuff.getWidth();
							int hs = bitmapBuff.getHeight();

							// The smaller ratio fits the whole picture and the offsets centre it;
							// for a 480x800 screen and a 1000x500 image, wx=0.48, hx=1.6, xx=0.48,
							// dix=0 and diy=(800-240)/2=280.
							float wx = (float) w / (float) ws;
							float hx = (float) h / (float) hs;
							float xx = Math.min(wx, hx);
							float dix = (w - (ws * xx)) / 2.0f;
							float diy = (h - (hs * xx)) / 2.0f;
							Log.i("ImDiapo", "Screen(" + w + "," + h
									+ ") Image(" + ws + "," + hs
									+ ") Rapport(" + wx + "," + hx + ")="
									+ xx + " Offset(" + dix + "," + diy
									+ ")");

							// The flag from the previous pass takes effect here, after the next
							// picture is loaded but before its fade.
							if (nextPause == true && forceNext < 0) {
								nextPause = false;
								pause = true;
							}
							doPause();

							final Bitmap b = bitmapBuff;

							// The overlay gets the new bitmap hidden and shrunk to almost nothing
							// at the bottom-right corner until the fade steps place and show it.
							initOverlay(b);

							int steps = fade.getNbSteps();
							// Transition steps
							for (int i = 0; !saute && !finish
									&& i < steps; i++) {

								// Each step waits until the main thread has applied it; the loop
								// ends early on a skip, on finish, or when scroll mode starts.
								postRunnable(fade.doFade(i, zoom, tx, ty,
										Diapo.this, xx, dix, diy));
								Thread.yield();

								if (scroll)
									break;
								doPause();
							}

							// Outside scroll mode, the pan is reset and the zoom is set to the fit
							// scale, ready for the next pass.
							if (!scroll) {
								tx = 0;
								ty = 0;
								zoom = xx;
							}
							cleanTransition(bitmapBuff);

							debut = System.currentTimeMillis();
							setBmImg(bitmapBuff);
							nextPause = nextPauseTmp;
						} catch (Exception e) {
							Log.e("ERROR", "Error in boucle " + e.getMessage(),
									e);
						}
						previousSel = sel;
					}

					final Bitmap bitmap = BitmapFactory.decodeByteArray(
							new byte[0], 0, 0);
					// After the loop, the main thread clears the image, replaces the content view
					// and recycles oldBitmap.
					mHandler.post(new Runnable() {
						public void run() {
							image.setImageBitmap(bitmap);
							setContentView(new ImageView(Diapo.this));
							if (oldBitmap != null)
								oldBitmap.recycle();
						}
					});

					Log.i("DIAPOThread", "Finish");
				}
			}
		};

		diapoThread
				.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

					@Override
					public void uncaughtException(Thread thread, Throwable e) {
						Log.e("FATAL", "Error in boucle " + e.getMessage(), e);
					}
				});
		diapoThread.start();
	}

	/**
	 * Priority order: the retained file, then a forced index, then a step back, then sel; lastFile
	 * records the choice unless the activity is stopping.
	 */
	private File selectFileToShow(Diaporama diaporama, int sel) {
		File currentFile = (File) getLastNonConfigurationInstance();
		if (currentFile == null) {
			if (forceNext >= 0) {
				currentFile = getFile(fileList, forceNext);
				forceNext = -1;
				Log.i("FILE", "FILE:" + currentFile);
				if (!stop)
					lastFile = currentFile;
			} else {
				if (previous) {
					// Ordered keeps -1 in its history for the last picture.
					int back = diaporama.previous();
					// A negative value from diaporama.previous maps to the last index.
					currentFile = getFile(fileList, back < 0 ? getLength() - 1 : back);
				} else
					currentFile = getFile(fileList, sel);
				previous = false;
				Log.i("FILE", "FILE:" + currentFile);
				if (!stop)
					lastFile = currentFile;
			}
		}
		return currentFile;
	}

	/**
	 * Returns after at most a 500 ms head start while the listing goes on at minimum priority; the
	 * length grows as arrays are added, so getLength can still rise while the show runs.
	 */
	private int initListFile(final String dir[]) {
		this.fileList = new CopyOnWriteArrayList<File[]>();
		setLength(0);
		int nbFiles = 0;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				long t0 = System.currentTimeMillis();
				SharedPreferences settings = getSharedPreferences(
						"MyPrefsFile", MODE_PRIVATE);
				if (settings.getBoolean("RANDOM", true))
					Collections.shuffle(Arrays.asList(dir));

				for (String s : dir) {
					File f = new File(s);
					// A directory is added whole with no image check; a single file is added only
					// if isImage accepts it. listFiles returns null on an I/O error.
					if (f.isDirectory()) {
						File[] files = f.listFiles();
						if (files != null) {
							fileList.add(files);
							setLength(getLength() + files.length);
						}
					} else if (isImage(f)) {
						fileList.add(new File[] { f });
						setLength(getLength() + 1);
					}
				}
				long t1 = System.currentTimeMillis();
				Log.i("ImDiapo", "Temps pour listFiles :" + (t1 - t0) + "ms.");
			}
		});
		t.start();
		try {
			Thread.sleep(500);
			t.setPriority(Thread.MIN_PRIORITY);
		} catch (InterruptedException e) {
			// do Nothing
		}

		return nbFiles;
	}

	private void initOverlay(final Bitmap b) {
		final int w = op.width;
		final int h = op.height;

		final Matrix matrix = new Matrix();
		matrix.setScale(0.0001f, 0.0001f);
		matrix.postTranslate(w, h);
		Runnable runnable = new Runnable() {
			public void run() {
				overlay.setImageMatrix(matrix);
				overlay.setVisibility(View.INVISIBLE);
				overlay.setAlpha(0);
				overlay.setImageBitmap(b);
			}
		};

		postRunnable(runnable);
	}

	/**
	 * An interrupt caused by a skip is swallowed; any other interrupt restores the flag so that
	 * the worker loop sees it and ends.
	 */
	public void sleepInt(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			if (!saute)
				Thread.currentThread().interrupt(); // preserve the message

		}
	}

	/**
	 * Blocks the caller until the runnable has run on the main thread; if interrupted, it returns
	 * without waiting for it.
	 */
	public void postRunnable(final Runnable runnable) {
		final Semaphore s = new Semaphore(0);
		mHandler.post(new Runnable() {
			public void run() {
				runnable.run();
				s.release();
			}
		});

		try {
			s.acquire();

		} catch (InterruptedException e) {
			if (!saute)
				Thread.currentThread().interrupt(); // preserve the message

		}
	}

	public void postRunnableAsynch(final Runnable runnable) {

		mHandler.post(new Runnable() {
			public void run() {
				runnable.run();
			}
		});

	}

	/**
	 * Decodes the bounds only; the area must be over 10 pixels, so a 3x3 image (9) is rejected,
	 * and any exception gives false.
	 */
	private boolean isImage(File f) {
		boolean ok = false;
		try {
			if (!f.canRead())
				return false;

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			ImageOp.decode(f, opt);
			int a = opt.outWidth;
			int b = opt.outHeight;
			if (a * b > 10)
				ok = true;

		} catch (Exception e) {
		}
		return ok;
	}

	@Override
	public void onLowMemory() {
		Log.i("DIAPO", "OnLowMemory");
		// Low memory closes the activity; onPause then stops the worker.
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0: // Progress Dialog
			mProgress.setMessage("Please wait while Computing...");
			mProgress.setProgress(0);
			mProgress.setIndeterminate(false);
			mProgress.setCancelable(true);
			dialog = mProgress;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	private boolean fireProgress() {
		return mHandler.post(new Runnable() {
			public void run() {
				mProgress.setProgress(mProgressStatus);
			}
		});

	}

	/**
	 * One horizontal box-blur pass with a sliding window of 2*radius+1 pixels per channel, written
	 * transposed (out index y + x*height), so a second call with width and height swapped blurs
	 * the other axis. The divide table turns a window sum into an average; with radius 1, a sum of
	 * 600 gives 200. Edge pixels repeat past the borders.
	 */
	public static void blur(int[] in, int[] out, int width, int height,
			int radius) {
		int widthMinus1 = width - 1;
		int tableSize = 2 * radius + 1;
		int divide[] = new int[256 * tableSize];

		for (int i = 0; i < 256 * tableSize; i++)
			divide[i] = i / tableSize;

		int inIndex = 0;

		for (int y = 0; y < height; y++) {
			int outIndex = y;
			int ta = 0, tr = 0, tg = 0, tb = 0;

			// Fills the window for x = 0, reading the first pixel in place of columns left of the
			// edge.
			for (int i = -radius; i <= radius; i++) {
				int rgb = in[inIndex + ImageMath.clamp(i, 0, width - 1)];
				ta += (rgb >> 24) & 0xff;
				tr += (rgb >> 16) & 0xff;
				tg += (rgb >> 8) & 0xff;
				tb += rgb & 0xff;
			}

			for (int x = 0; x < width; x++) {
				out[outIndex] = (divide[ta] << 24) | (divide[tr] << 16)
						| (divide[tg] << 8) | divide[tb];

				// Slides the window: it adds the pixel entering at x+radius+1 and drops the one
				// leaving at x-radius, both clamped to the row.
				int i1 = x + radius + 1;
				if (i1 > widthMinus1)
					i1 = widthMinus1;
				int i2 = x - radius;
				if (i2 < 0)
					i2 = 0;
				int rgb1 = in[inIndex + i1];
				int rgb2 = in[inIndex + i2];

				ta += ((rgb1 >> 24) & 0xff) - ((rgb2 >> 24) & 0xff);
				// Masking before the shift keeps the channel difference signed.
				tr += ((rgb1 & 0xff0000) - (rgb2 & 0xff0000)) >> 16;
				tg += ((rgb1 & 0xff00) - (rgb2 & 0xff00)) >> 8;
				tb += (rgb1 & 0xff) - (rgb2 & 0xff);
				outIndex += height;
			}

			inIndex += width;
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return onTouchEvent(event);
	}

	/**
	 * Walks the arrays, adding up their lengths until sel falls inside one; with lengths 3 and 5,
	 * sel 4 skips the first (pos becomes 3) and returns f[1] of the second. An index past the end
	 * gives null.
	 */
	private File getFile(List<File[]> fileList, int sel) {
		File currentFile = null;
		boolean finished;
		ListIterator<File[]> iter = fileList.listIterator();
		int pos = 0;
		finished = false;
		while (!finished && iter.hasNext()) {
			File[] f = iter.next();

			if (pos <= sel && f.length + pos > sel) {
				currentFile = f[sel - pos];
				finished = true;
			} else {
				pos += f.length;
			}
		}
		return currentFile;

	}

	/**
	 * Any index at or past length maps to 0 and any negative index to length-1; with length 10,
	 * both 10 and 12 give 0.
	 */
	private int normalizeAndHistorize(final int length, final int sel) {
		// Normalize
		final int newSel = (sel >= length) ? 0 : ((sel < 0) ? length - 1 : sel);

		// Historize
		histo[2] = histo[1];
		histo[1] = histo[0];
		histo[0] = newSel;

		histo2 = histo1;
		histo1 = histo0;
		// The newest thumbnail stays null until its loader thread finishes, so the menu may show
		// that item without an icon.
		histo0 = null;

		// Prepare next thumb
		new Thread(new Runnable() {
			final int thumbIndex = newSel;

			@Override
			public void run() {
				try {
					histo0 = op.loadImageMini(getFile(fileList, thumbIndex),
							64);
				} catch (Exception e) {
				}
			}
		}, "CreateNextThumb").start();

		return newSel;
	}

	/**
	 * While paused, the worker wakes every 10 ms and starts a glass-pane fade on each pass.
	 */
	private void doPause() {
		while (pause) {
			clearGlassPane();
			sleepInt(10);
		}
	}

	/**
	 * Lowers the alpha by 2 per step and waits for the main thread each time, so a fade from 255
	 * takes about 128 steps.
	 */
	private void clearGlassPane() {
		new Thread(new Runnable() {
			public void run() {
				while (true) {
					glassPaneAlpha -= 2;
					if (glassPaneAlpha < 0) {
						glassPaneAlpha = 0;
						postRunnable(new Runnable() {
							public void run() {
								glassPane.setAlpha(glassPaneAlpha);
							}
						});
						return;
					}
					postRunnable(new Runnable() {
						public void run() {
							glassPane.setAlpha(glassPaneAlpha);
						}
					});
					Thread.yield();
				}
			}
		}, "ClearGlassPane").start();
	}

	/**
	 * Captures the old bitmap before it is replaced and recycles it on the main thread only after
	 * the view shows the new one.
	 */
	private void cleanTransition(final Bitmap b) {
		final int w = op.width;
		final int h = op.height;
		final Bitmap old = getBmImg();
		postRunnable(new Runnable() {
			public void run() {
				image.setVisibility(View.VISIBLE);
				image.setImageBitmap(b);
				image.setAlpha(255);
				Matrix matrix = new Matrix();
				matrix.setTranslate(w, h);
				overlay.setImageMatrix(matrix);
				overlay.setImageBitmap(null);
				overlay.setVisibility(View.INVISIBLE);
				if (old != null && old != b)
					old.recycle();
			}
		});
	}

	/**
	 * The full-size image is loaded off the UI thread at zoom 1 and centred on any axis smaller
	 * than the screen. The previous bitmap is recycled only once the view holds the new one; when
	 * the file can't be read, the picture shown stays.
	 */
	private void makeZoom() {
		new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				scroll = true;
				move = true;
				tx = 0;
				ty = 0;
				zoom = 1;
				Log.i("Zoom", "Loading file " + currentFile.getAbsolutePath());
				final Bitmap old = getBmImg();
				try {
					setBmImg(op.loadImage4(currentFile));
				} catch (FileNotFoundException e) {
				}

				final int bbW = getBmImg().getWidth();
				final int bbH = getBmImg().getHeight();

				Log.i("Zoom", "Image loaded");

				final Matrix matrix = new Matrix();
				if (op.width > getBmImg().getWidth()) {
					tx = (op.width - getBmImg().getWidth()) / 2;
				}
				if (op.height > getBmImg().getHeight()) {
					ty = (op.height - getBmImg().getHeight()) / 2;
				}
				matrix.setScale(zoom, zoom);
				matrix.postTranslate(tx, ty);
				Log.i("Zoom", "Post Runnable");
				cleanTransition(getBmImg());
				postRunnable(new Runnable() {
					public void run() {
						Log.i("Zoom", "setImage");
						image.setVisibility(View.INVISIBLE);
						image.setImageBitmap(getBmImg());
						image.setScaleType(ImageView.ScaleType.MATRIX);
						image.setImageMatrix(matrix);
						image.setAlpha(0);
						Log.i("Zoom", "setImage --- > Done");
						if (old != null && old != getBmImg())
							old.recycle();

						Main.showToast(R.drawable.move, "Move", Diapo.this);
					}
				});
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
				postRunnable(new Runnable() {
					public void run() {
						Log.i("Zoom", "setImage2");
						image.setVisibility(View.VISIBLE);
						image.setAlpha(255);
						image.setImageMatrix(matrix);
						Log.i("Zoom", "setImage2 --- > Done");
					}
				});
				Log.i("Zoom", "OK continue");

			}
		}).start();
	}

	/**
	 * Only resets the mode and fades the glass pane; the worker's next pass resets pan and zoom.
	 */
	private void makeUnzoom() {
		clearGlassPane();
		Log.i("Zoom", "Scroll < --- False");

		scroll = false;
	}

	public void setBmImg(Bitmap bmImg) {
		this.bmImg = bmImg;
	}

	public Bitmap getBmImg() {
		return bmImg;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getLength() {
		return length;
	}

	/**
	 * Maps a local progress of 0..1024 onto [cMin, cMax] with >>10 and posts an update only when
	 * the value changes; with 0..100, 512 gives 50.
	 */
	public class ProgressMonitor {
		int cMin, cMax;

		public ProgressMonitor(int cMin, int cMax) {
			this.cMin = cMin;
			this.cMax = cMax;
		}

		public void fireProgess(int local) {
			int old = mProgressStatus;
			mProgressStatus = (((cMax - cMin) * local) >> 10) + cMin;
			if (old != mProgressStatus)
				fireProgress();
		}

		public void fireProgess01(int local) {
			int old = mProgressStatus;
			mProgressStatus = (((cMax - cMin) * local) >> 10) + cMin;
			if (old != mProgressStatus)
				fireProgress();
		}
	}

}
