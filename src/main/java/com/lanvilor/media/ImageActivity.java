/*
 * Shows one image file, named by the launching intent's data path, full-screen and lets the user
 * drag and pinch-zoom it. A background thread decodes the bitmap, doubling the sample size after
 * each out-of-memory failure, and passes the result in a message to a handler on the main thread.
 * That handler either fits the image to the display or shows an error dialog whose button closes
 * the activity. Touch handling keeps matrix as the live transform and savedMatrix as the transform
 * at gesture start; on release the image is refitted or pulled back against the screen edges.
 * mIsFinishing and the join in onPause make a bitmap decoded while the activity closes get
 * recycled instead of shown.
 */
package com.lanvilor.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvilor.R;

public class ImageActivity extends Activity implements OnTouchListener {
	
	private static final int MESSAGE_IMAGE_LOADED = 0;
	
	/**
	 * Decodes the intent's file off the main thread and always posts exactly one
	 * MESSAGE_IMAGE_LOADED, carrying null when nothing could be decoded.
	 */
	class LoadBitmapThread extends Thread {

		@Override
		public void run() {
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bitmap = null;
			
			// Tries sample sizes 1, 2, 4 up to 1024, eleven attempts; if sizes 1 and 2 run out of
			// memory and 4 works, the bitmap is a quarter of the width and height. A decode that
			// returns null without throwing also stops the loop, so an unreadable file posts null
			// at once.
			for (int sample_size = 1; sample_size <= 1024; sample_size *= 2) {
				try {
					options.inSampleSize = sample_size;
					bitmap = BitmapFactory.decodeFile(getIntent().getData().getPath(), options);
				} catch (OutOfMemoryError e) {
					// Do nothing, just try with bigger sample size
					continue;
				}
				break;
			}
			
			// The handler was created with the activity on the main thread, so the bitmap is
			// applied to views there.
			Message message = mHandler.obtainMessage(MESSAGE_IMAGE_LOADED);
			message.obj = bitmap;
			mHandler.sendMessage(message);
		}
		
	}

	TextView mTextViewLoading;
	ImageView mImageView;
	Bitmap mBitmap;
	/**
	 * Set on the main thread in onPause once the activity is finishing; the handler then recycles
	 * any late bitmap.
	 */
	boolean mIsFinishing;
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bitmap bitmap = (Bitmap) msg.obj;
			
			try {
				
				// A closing activity never displays the result, so the bitmap is freed here
				// instead of being left to onDestroy.
				if (mIsFinishing) {
					if (bitmap != null) {
						bitmap.recycle();
					}
				} else {
					mTextViewLoading.setVisibility(View.GONE);
					
					if (bitmap != null) {
						mBitmap = bitmap;
						resetImage();
						mImageView.setImageBitmap(mBitmap);
						// resetImage fills matrix in place; setting it on the view applies the
						// fitted scale and offset.
						mImageView.setImageMatrix(matrix);
					} else {
						new AlertDialog.Builder(ImageActivity.this)
								.setTitle(getIntent().getData().getLastPathSegment())
								.setMessage(R.string.image_activity_error_cannot_open)
								.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).show();
					}
				}
			} catch (Exception e) {
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
			
			super.handleMessage(msg);
		}
		
	};
	
	LoadBitmapThread loadBitmapThread;
	
	// Touch modes
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;
	/**
	 * Finger spacing when zoom began; the zoom factor is the current spacing divided by this.
	 */
	float oldDist;
	PointF start = new PointF();
    PointF mid = new PointF();
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// While loading there is no bitmap to fit; otherwise the new screen size needs a fresh
		// fit.
		if (mBitmap != null) {
			resetImage();
			mImageView.setImageMatrix(matrix);
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_image);
		
		mTextViewLoading = (TextView) findViewById(R.id.loading);
		mImageView = (ImageView) findViewById(R.id.image);
		mImageView.setOnTouchListener(this);
		
		loadBitmapThread = new LoadBitmapThread();
		loadBitmapThread.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) {
			mIsFinishing = true;
			try {
				// mIsFinishing is set first, so once the decoder has finished its message is
				// queued and the handler will recycle that bitmap rather than show it.
				loadBitmapThread.join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view may draw the bitmap while the activity leaves, so it is recycled only here.
		if (mBitmap != null) {
			mBitmap.recycle();
		}
	}

	/**
	 * Scales the bitmap to fit the display on its tighter axis, keeping its aspect ratio, and
	 * centres it on the other axis. For a 2000x1000 bitmap on a 480x800 display, rx is about 4.17
	 * and ry 1.25, so the scale is 0.24, the height becomes 240 and the offset is (800 - 240) / 2
	 * = 280. Callers here use the matrix field, not the return value.
	 */
	private Matrix resetImage() {
	    Display display = getWindowManager().getDefaultDisplay();
		int display_width = display.getWidth();
		int display_height = display.getHeight();
		int bitmap_width = mBitmap.getWidth();
		int bitmap_height = mBitmap.getHeight();
	    
	    float rx = (float) bitmap_width / (float) display_width;
	    float ry = (float) bitmap_height / (float) display_height;

	    if (rx > ry) {
	        matrix.setScale(display_width / (float) bitmap_width, display_width / (float) bitmap_width);
	        matrix.postTranslate(0, (display_height - ((float) bitmap_height * display_width / (float) bitmap_width)) / 2);
	    } else {
	        matrix.setScale(display_height / (float) bitmap_height, display_height / (float) bitmap_height);
	        matrix.postTranslate((display_width - (bitmap_width * (display_height / (float) bitmap_height))) / 2, 0);
	    }
	    return matrix;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Until the bitmap arrives touches are not consumed.
		if (mBitmap == null) return false;
		
		ImageView view = (ImageView) v;
		// ACTION_MASK strips the pointer index bits, so a second-finger down or up matches
		// whichever finger it is.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = DRAG;
				break;
				
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// Spacing of 10 pixels or less is ignored, since dividing by a tiny start distance
				// would make the zoom jump.
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
				}
				break;
				
			// Lifting any finger ends the gesture and falls through to the same settling as the
			// final release.
			case MotionEvent.ACTION_POINTER_UP:
				
			case MotionEvent.ACTION_UP:
				
				mode = NONE;
				float[] m = new float[9];
				
				matrix.getValues(m);
				
				Display display = getWindowManager().getDefaultDisplay();
				int display_width = display.getWidth();
				int display_height = display.getHeight();
				int bitmap_width = mBitmap.getWidth();
				int bitmap_height = mBitmap.getHeight();
				
				// A scaled image smaller than the display on both axes is refitted, and the edge
				// adjustment below is skipped.
				if (bitmap_width * m[Matrix.MSCALE_X] < display_width && bitmap_height * m[Matrix.MSCALE_Y] < display_height) {
					resetImage();
					break;
				}
				
				// With a gap on the left, a wider image shifts so its left edge sits at 0, a
				// narrower one so its right edge meets the screen. With a display 480 wide, an
				// image 400 wide at x 100 ends at 500, so it moves by 480 - 500 = -20.
				if (m[Matrix.MTRANS_X] > 0 && m[Matrix.MTRANS_X] + bitmap_width * m[Matrix.MSCALE_X] > display_width) {
					if (bitmap_width * m[Matrix.MSCALE_X] > display_width) {
						matrix.postTranslate(-m[Matrix.MTRANS_X], 0);
					} else {
						matrix.postTranslate(display_width - (m[Matrix.MTRANS_X] + bitmap_width * m[Matrix.MSCALE_X]), 0);
					}
				} else if (m[Matrix.MTRANS_X] + bitmap_width * m[Matrix.MSCALE_X] < display_width && m[Matrix.MTRANS_X] < 0) {
					if (bitmap_width * m[Matrix.MSCALE_X] > display_width) {
						matrix.postTranslate(display_width - (m[Matrix.MTRANS_X] + bitmap_width * m[Matrix.MSCALE_X]), 0);
					} else {
						matrix.postTranslate(-m[Matrix.MTRANS_X], 0);
					}
				}
				// Same settling vertically; the values in m are still valid because the horizontal
				// shift left them unchanged.
				if (m[Matrix.MTRANS_Y] > 0 && m[Matrix.MTRANS_Y] + bitmap_height * m[Matrix.MSCALE_Y] > display_height) {
					if (bitmap_height * m[Matrix.MSCALE_Y] > display_height) {
						matrix.postTranslate(0, -m[Matrix.MTRANS_Y]);
					} else {
						matrix.postTranslate(0, display_height - (m[Matrix.MTRANS_Y] + bitmap_height * m[Matrix.MSCALE_Y]));
					}
				} else if (m[Matrix.MTRANS_Y] + bitmap_height * m[Matrix.MSCALE_Y] < display_height && m[Matrix.MTRANS_Y] < 0) {
					if (bitmap_height * m[Matrix.MSCALE_Y] > display_height) {
						matrix.postTranslate(0, display_height - (m[Matrix.MTRANS_Y] + bitmap_height * m[Matrix.MSCALE_Y]));
					} else {
						matrix.postTranslate(0, -m[Matrix.MTRANS_Y]);
					}
				}
				
				break;
				
			case MotionEvent.ACTION_MOVE:
				
				// Both modes rebuild from savedMatrix using the total change since the gesture
				// began, so each move replaces the last instead of adding to it.
				if (mode == DRAG) {
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
				} else if (mode == ZOOM) {
					float newDist = spacing(event);
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						float scale = newDist / oldDist;
						matrix.postScale(scale, scale, mid.x, mid.y);
					}
				}
				
				break;
		}
		
		// The view gets the matrix after every handled event, including those that left it
		// unchanged.
		view.setImageMatrix(matrix);
		return true;
	}
	
	/**
	 * Writes the midpoint of the first two pointers into the given PointF, which becomes the zoom
	 * pivot.
	 */
	private void midPoint(PointF point, MotionEvent event) {
	    float x = event.getX(0) + event.getX(1);
	    float y = event.getY(0) + event.getY(1);
	    point.set(x / 2, y / 2);
	}
	
	/**
	 * Straight-line distance between the first two pointers.
	 */
	private float spacing(MotionEvent event) {
	    float x = event.getX(0) - event.getX(1);
	    float y = event.getY(0) - event.getY(1);
	    return FloatMath.sqrt(x * x + y * y);
	}
	
}
