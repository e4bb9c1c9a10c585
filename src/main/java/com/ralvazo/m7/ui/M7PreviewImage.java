/*
 * Shows one image from a camera's SD card in a full-screen preview. onCreate reads the camera and
 * file from the intent extras, and for the P2P model it prepares a connection. downloadImage then
 * starts a background Runnable that downloads the file into the cache directory and posts the
 * outcome to a handler. On success the handler decodes the file, deletes it, shows the bitmap and
 * attaches a PanAndZoomListener. On failure it shows a message and the refresh buttons. The two
 * gesture listener classes pan, pinch-zoom and reset imgPreview, and the orientation methods
 * switch fullscreen flags and the portrait or landscape header.
 */
package com.ralvazo.m7.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.common.M7CameraConnection;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7NB;
import com.ralvazo.m7.common.WeakHandler;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.data.M7SDCardFileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class M7PreviewImage extends BaseActivity {
	private final static String TAG = "M7/M7PreviewImage";

	private M7CameraInfo camera;
	private M7SDCardFileInfo file;
	private RelativeLayout header;
	private RelativeLayout header_lan;
	private ImageView imgPreview;
	private TextView msgPreview;
	private ProgressBar prgPreview;
	private ImageButton btnHeadBack;
	private ImageButton btnHeadBackLan;
	private ImageButton btnHeadRefresh;
	private ImageButton btnHeadRefreshLan;

	M7CameraConnection connection;

	/**
	 * Holds the most recent download thread; each call to downloadImage replaces it with a new
	 * one.
	 */
	private Thread _thrd_download = null;

	private GestureDetector mGestureDetector = null;
	private ScaleGestureDetector mScaleGestureDetector = null;
	private ScaleGestureListener mScaleGestureListener = null;

	/**
	 * Two or more pointers go to the scale detector and single touches go to the gesture detector;
	 * if either detector is unset the event is not consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mScaleGestureDetector == null || mGestureDetector == null)
			return false;
		if (event.getPointerCount() >= 2) {
			return mScaleGestureDetector.onTouchEvent(event);
		} else {
			return mGestureDetector.onTouchEvent(event);
		}
	}

	/**
	 * Keeps the view's layout bounds from SetView as the pan limits and the reset target, plus the
	 * cumulative zoom, which stays between 1 and 4.
	 */
	public class ScaleGestureListener implements
			ScaleGestureDetector.OnScaleGestureListener {
		private View mView = null;
		/**
		 * Zoom applied by the last ScaleAnimation, clamped to 1..4; Clear puts it back to 1.
		 */
		private float beforeFactor = 1;

		private int left;
		private int top;
		private int right;
		private int bottom;

		private float mPivotX;
		private float mPivotY;

		/**
		 * Must run before MoveView, which reads mView without a null check; the bounds recorded
		 * here are what MoveView clamps to and what Clear restores.
		 */
		public void SetView(View v) {
			mView = v;
			left = mView.getLeft();
			top = mView.getTop();
			right = mView.getRight();
			bottom = mView.getBottom();
			M7Common.M7Debug(TAG, "init " + left + "-" + top + "-" + right
					+ "-" + bottom);
		}

		/**
		 * x and y are scroll distances and the view moves by -x, -y, clamped so no edge moves
		 * inside the recorded bounds. Example: bounds 0..100, view at -50..150, x = -80: -50+80 =
		 * 30 > 0, so x becomes -50 and the view lands at 0..200.
		 */
		public void MoveView(int x, int y) {
			M7Common.M7Debug(TAG, "init " + left + "-" + top + "-" + right
					+ "-" + bottom);
			M7Common.M7Debug(TAG, "move " + mView.getLeft() + "-"
					+ mView.getTop() + "-" + mView.getRight() + "-"
					+ mView.getBottom() + " / " + x + "-" + y);
			if (mView.getLeft() - x > left)
				x = mView.getLeft() - left;
			if (mView.getRight() - x < right)
				x = mView.getRight() - right;
			if (mView.getTop() - y > top)
				y = mView.getTop() - top;
			if (mView.getBottom() - y < bottom)
				y = mView.getBottom() - bottom;
			mView.offsetLeftAndRight(-x);
			mView.offsetTopAndBottom(-y);
		}

		/**
		 * Does nothing before SetView; otherwise drops the scale animation, resets the factor and
		 * restores the recorded layout.
		 */
		public void Clear() {
			if (mView == null)
				return;
			mView.clearAnimation();
			beforeFactor = 1;
			mView.layout(left, top, right, bottom);
			M7Common.M7Debug(TAG, "restore " + left + "-" + top + "-" + right
					+ "-" + bottom);
		}

		/**
		 * getScaleFactor is the change since the previous scale event, so it multiplies the
		 * cumulative factor. Example: 2 × 1.5 = 3, then 3 × 1.5 = 4.5 is clamped to 4. Further
		 * zoom-in at exactly 4, or zoom-out at exactly 1, is ignored.
		 */
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (mView == null)
				return true;
			if (beforeFactor == 4 && detector.getScaleFactor() > 1)
				return true;
			if (beforeFactor == 1 && detector.getScaleFactor() < 1)
				return true;

			float factor = beforeFactor * detector.getScaleFactor();
			if (factor < 1)
				factor = 1;
			if (factor > 4)
				factor = 4;
			ScaleAnimation scale = new ScaleAnimation(beforeFactor, factor,
					beforeFactor, factor, mPivotX, mPivotY);
			// Keeps the scaled look after the animation ends; without it the view would snap back
			// to factor 1 between events.
			scale.setFillAfter(true);
			mView.startAnimation(scale);
			beforeFactor = factor;
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (mView == null)
				return true;
			// The X pivot is the gesture focus relative to the view's left edge; the Y pivot is
			// the view's top plus half its height.
			mPivotX = detector.getFocusX() - mView.getLeft();
			mPivotY = mView.getTop() + (mView.getHeight() >> 1);
			return true;
		}

		/**
		 * Widens the real layout by the last event's factor, keeps the height, and shifts left so
		 * the pivot keeps its fraction of the width. Example: width 100, scale 1.2, pivot 50, left
		 * 0 gives width 120 and new_left 0 - 20 × 0.5 = -10.
		 */
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			if (mView == null)
				return;
			float scale = detector.getScaleFactor();
			int width = (int) (mView.getWidth() * scale);
			int height = mView.getHeight();
			int new_left = (int) (mView.getLeft() - (width - mView.getWidth())
					* (mPivotX / mView.getWidth()));
			int new_top = mView.getTop();
			mView.layout(new_left, new_top, new_left + width, new_top + height);
			mView.clearAnimation();
		}
	}

	/**
	 * Scrolling pans through MoveView and a double tap resets through Clear; both need
	 * mScaleGestureListener to be set.
	 */
	public class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			mScaleGestureListener.MoveView((int) distanceX, (int) distanceY);
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			mScaleGestureListener.Clear();
			return super.onDoubleTap(e);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_image);

		camera = (M7CameraInfo) getIntent().getExtras().getSerializable(
				"camera");
		file = (M7SDCardFileInfo) getIntent().getExtras().getSerializable(
				"file");
		// Missing extras send the user to the top activity before any view is bound, so
		// downloadImage is never reached.
		if (camera == null || file == null) {
			M7Common.M7Debug(TAG, "camera is null, goto top activity");
			gotoTop();
			return;
		}

		header = (RelativeLayout) findViewById(R.id.main_head);
		header_lan = (RelativeLayout) findViewById(R.id.main_head_lan);
		imgPreview = (ImageView) findViewById(R.id.preview_image);
		msgPreview = (TextView) findViewById(R.id.preview_image_msg);
		prgPreview = (ProgressBar) findViewById(R.id.preview_image_progress);

		btnHeadBack = (ImageButton) findViewById(R.id.main_head_back);
		btnHeadBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnHeadBackLan = (ImageButton) findViewById(R.id.main_head_back_lan);
		btnHeadBackLan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnHeadRefresh = (ImageButton) findViewById(R.id.main_head_refresh);
		btnHeadRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadImage();
			}
		});
		btnHeadRefreshLan = (ImageButton) findViewById(R.id.main_head_refresh_lan);
		btnHeadRefreshLan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadImage();
			}
		});

		// A null connection means a direct download using the camera IP and connection id 0; only
		// the P2P model gets a connection.
		connection = null;

		if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
			connection = new M7CameraConnection(this);
			connection.setCamera(camera, 0);
			connection.setGetP2PRtspUrl(false);
		}

		// Applies the header and fullscreen state for the current orientation before the first
		// download starts.
		ChangeOrientation(getResources().getConfiguration().orientation);
		downloadImage();
	}

	/**
	 * Shows only the progress bar and hides both refresh buttons; they come back only in the
	 * handler's failure branch.
	 */
	private void downloadImage() {
		msgPreview.setVisibility(View.GONE);
		prgPreview.setVisibility(View.VISIBLE);
		imgPreview.setVisibility(View.GONE);
		btnHeadRefresh.setVisibility(View.GONE);
		btnHeadRefreshLan.setVisibility(View.GONE);

		_thrd_download = new Thread(downloadHandle);
		_thrd_download.start();
	}

	/**
	 * what 0 means the download succeeded, and obj carries the cache path the Runnable wrote to.
	 */
	private Handler _handler_download = new WeakHandler<M7PreviewImage>(this) {
		@Override
		public void handleMessage(Message msg) {
			boolean success = msg.what == 0;
			String path = (String) msg.obj;
			if (success) {
				try {
					// A null bitmap is still passed to imgPreview, then the check below sends it
					// to the failure branch.
					FileInputStream in = new FileInputStream(path);
					Bitmap bmp = BitmapFactory.decodeStream(in);
					getOwner().imgPreview.setImageBitmap(bmp);

					getOwner().msgPreview.setVisibility(View.GONE);
					getOwner().prgPreview.setVisibility(View.GONE);
					getOwner().imgPreview.setVisibility(View.VISIBLE);
					getOwner().btnHeadRefresh.setVisibility(View.GONE);
					getOwner().btnHeadRefreshLan.setVisibility(View.GONE);

					// The cached copy is deleted once it is decoded, whether or not decoding
					// produced a bitmap.
					in.close();
					(new File(path)).delete();
					// a file that decodes to no image fails like a failed download
					if (bmp == null)
						throw new IOException("not an image");

					// Pan and zoom of imgPreview are handled by PanAndZoomListener attached to the
					// video frame container.
					View videoFrame = getOwner().findViewById(R.id.camera_view_video_frame);
					videoFrame
							.setOnTouchListener(new PanAndZoomListener(
									videoFrame, getOwner().imgPreview, 0,
									new PanAndZoomListener.PanAndZoomListenerCallback() {

										@Override
										public void click() {
											// A tap toggles the landscape header only in
											// landscape; in portrait the header stays as
											// ChangeOrientation set it.
											if (M7PreviewImage.this
													.getResources()
													.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
												if (getOwner().header_lan
														.getVisibility() == View.VISIBLE)
													getOwner().header_lan
															.setVisibility(View.GONE);
												else
													getOwner().header_lan
															.setVisibility(View.VISIBLE);
											}
										}

										@Override
										public void sizeChanged() {

										}
									}));

				} catch (FileNotFoundException e) {

					// A missing cache file is handled like a failed download.
					e.printStackTrace();
					success = false;
				} catch (IOException e) {

					e.printStackTrace();
					success = false;
				}
			}
			// Shows the error message and both refresh buttons so the user can retry through
			// downloadImage.
			if (!success) {
				M7Common.M7Debug(TAG, "download file err");
				M7PreviewImage.this.msgPreview.setVisibility(View.VISIBLE);
				M7PreviewImage.this.prgPreview.setVisibility(View.GONE);
				M7PreviewImage.this.imgPreview.setVisibility(View.GONE);
				M7PreviewImage.this.btnHeadRefresh.setVisibility(View.VISIBLE);
				M7PreviewImage.this.btnHeadRefreshLan.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Runs on the download thread. The target is the cache directory plus the file name, so files
	 * with the same name share a path.
	 */
	Runnable downloadHandle = new Runnable() {
		@Override
		public void run() {
			String path = getCacheDir().getPath() + File.separator
					+ file.getFileName();

			M7Common.M7Debug(TAG, "downloading file " + path);

			long nConnectionId = 0;
			boolean bDev = false;
			// For P2P, a failed connection test triggers cleanup and a login; the connection id is
			// read only if a second test passes, otherwise it stays 0.
			if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
				if (!connection.testCameraConnection()) {
					connection.cleanup();
					if (!connection.loginCamera())
						M7Common.M7Debug(TAG, "login failed.");
				}
				if (connection.testCameraConnection()) {
					nConnectionId = connection.getConnectionId();
				}
				bDev = true;
			}

			Message msg = new Message();
			// Starts as failure (-1) and becomes 0 only when downloadFile returns true and the
			// file exists on disk.
			msg.what = -1;
			msg.obj = path;
			boolean bUseIP = true;
			if (connection != null) {
				bUseIP = connection.isUseIPForP2P();
			}
			// P2P in IP mode uses the P2P IP and other cases use the plain IP; the boolean flag is
			// true only for P2P outside IP mode.
			if (M7NB.downloadFile(nConnectionId, file.getFilePath(), path,
					camera.getUid(), camera.getPwd(),
					(bDev && bUseIP) ? camera.getP2pip() : camera.getIp(),
					camera.getPort(), !bUseIP && bDev, 10000)) {
				M7Common.M7Debug(TAG, "download file ok");
				if ((new File(path)).exists())
					msg.what = 0;
			}
			
			// Cleans up after every attempt, so the next refresh goes through the test and login
			// path again.
			if (connection != null)
				connection.cleanup();
			// Sent in every outcome, so the progress bar always gets replaced.
			_handler_download.sendMessage(msg);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the preview directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			M7Common.M7Debug(TAG, "back keydown...");
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Landscape sets fullscreen and no-limits layout and hides the portrait header, leaving the
	 * landscape header to the tap toggle; portrait clears both flags, shows the portrait header
	 * and hides the landscape one.
	 */
	private void ChangeOrientation(int orientation) {
		android.view.WindowManager.LayoutParams attrs = getWindow()
				.getAttributes();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			header.setVisibility(View.GONE);
		} else {
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			header.setVisibility(View.VISIBLE);
			header_lan.setVisibility(View.GONE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the window flags and headers for the new orientation.
		ChangeOrientation(newConfig.orientation);
	}
}
