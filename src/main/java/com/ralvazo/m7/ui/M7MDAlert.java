/*
 * Shows the snapshot image attached to an alert notification, downloaded from the notification's
 * snap URL. onCreate builds the notification from intent extras, wires the header buttons, applies
 * the current orientation and calls downloadImage. downloadImage puts the screen into a loading
 * state and starts a thread running downloadHandle, which fetches bytes with getImage and posts
 * the outcome to _handler_download. On the UI thread the handler decodes and shows the image with
 * pan and zoom, or shows the message and refresh buttons so the user can retry. onTouchEvent hands
 * touches to the gesture classes only when both detectors are set.
 */
package com.ralvazo.m7.ui;

import static com.ralvazo.m7.common.M7Common.M7Debug;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.common.WeakHandler;
import com.ralvazo.m7.data.M7NotificationInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class M7MDAlert extends BaseActivity {
	// constants
	private static final String TAG = "M7Alert";

	// view
	private RelativeLayout header;
	private RelativeLayout header_lan;
	private ImageView imgPreview;
	private TextView msgPreview;
	private ProgressBar prgPreview;
	private Button btnHeadBack;
	private Button btnHeadBackLan;
	private Button btnHeadRefresh;
	private Button btnHeadRefreshLan;

	// data
	private M7NotificationInfo notification;
	/**
	 * Holds the most recently started download thread; each downloadImage call replaces it with a
	 * new one.
	 */
	private Thread _thrd_download = null;

	// animation
	private GestureDetector mGestureDetector = null;
	private ScaleGestureDetector mScaleGestureDetector = null;
	private ScaleGestureListener mScaleGestureListener = null;

	// called when download snapshot
	private Handler _handler_download = new WeakHandler<M7MDAlert>(M7MDAlert.this) {
		@Override
		public void handleMessage(Message msg) {
			// downloadHandle sets what to 0 with the byte array in obj on success, and -1 with obj
			// left null on any failure.
			boolean success = (0 == msg.what);
			byte[] b = (byte[]) msg.obj;
			if (success) {
				try {
					// set image to view
					Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
					// decodeByteArray returns null for bytes that are not a decodable image, so
					// throwing here sends that case through the catch below.
					if (null == bitmap) {
						throw new IllegalArgumentException("not an image");
					}
					getOwner().imgPreview.setImageBitmap(bitmap);
					getOwner().msgPreview.setVisibility(View.GONE);
					getOwner().prgPreview.setVisibility(View.GONE);
					getOwner().imgPreview.setVisibility(View.VISIBLE);
					getOwner().btnHeadRefresh.setVisibility(View.GONE);
					getOwner().btnHeadRefreshLan.setVisibility(View.GONE);

					// set resize image
					View v = (View) findViewById(R.id.camera_view_video_frame);
					v.setOnTouchListener(new PanAndZoomListener(v, getOwner().imgPreview, 0,
							new PanAndZoomListener.PanAndZoomListenerCallback() {
								// A tap toggles the landscape header only in landscape; in
								// portrait the tap has no effect.
								public void click() {
									// clicked
									if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
										if (getOwner().header_lan.getVisibility() == View.VISIBLE) {
											getOwner().header_lan.setVisibility(View.GONE);
										} else {
											getOwner().header_lan.setVisibility(View.VISIBLE);
											getOwner().header_lan.bringToFront();
										}
									}
								}

								public void sizeChanged() {
								}
							}));
				} catch (Exception e) {
					e.printStackTrace();
					// Forcing success to false lets a decode or layout failure reuse the error path,
					// which shows the refresh buttons so the user can retry.
					success = false;
				}
			}
			if (!success) {
				M7Debug(TAG, "download file err");
				getOwner().msgPreview.setVisibility(View.VISIBLE);
				getOwner().prgPreview.setVisibility(View.GONE);
				getOwner().imgPreview.setVisibility(View.GONE);
				getOwner().btnHeadRefresh.setVisibility(View.VISIBLE);
				getOwner().btnHeadRefreshLan.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Runs on the background thread and never touches views. It always sends exactly one message,
	 * so the screen always leaves the loading state, whether getImage returns null or throws.
	 */
	Runnable downloadHandle = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = -1;
			try {
				byte[] data = getImage(notification.getSnapUrl());
				if (null != data) {
					M7Debug(TAG, "download file ok");
					msg.obj = data;
					msg.what = 0;
				}
			} catch (Exception e) {
				msg.what = -1;
			}
			_handler_download.sendMessage(msg);
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.md_alarm_image);

		header = (RelativeLayout) findViewById(R.id.main_head);
		header_lan = (RelativeLayout) findViewById(R.id.main_head_lan);
		imgPreview = (ImageView) findViewById(R.id.preview_image);
		msgPreview = (TextView) findViewById(R.id.preview_image_msg);
		prgPreview = (ProgressBar) findViewById(R.id.preview_image_progress);

		// head back
		btnHeadBack = (Button) findViewById(R.id.main_head_back);
		btnHeadBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btnHeadBackLan = (Button) findViewById(R.id.main_head_back_lan);
		btnHeadBackLan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// get data
		if (getIntent().getExtras() != null) {
			notification = (M7NotificationInfo) getIntent().getExtras().getSerializable("notification");
			String sCamId = getIntent().getExtras().getString("cam_id");
			if (null != notification) {
				M7Debug(TAG, "this is foreground");
			} else {
				if (null == sCamId) {
					M7Debug(TAG, "this is not valid");
					// Returning here skips binding the refresh buttons and the download, leaving
					// the bare layout on screen.
					return;
				}
				M7Debug(TAG, "this is background");
				notification = new M7NotificationInfo();
				notification.setCamId(sCamId);
				notification.setAlertId(getIntent().getExtras().getString("alert_id"));
				notification.setAlertTime(getIntent().getExtras().getString("alert_time"));
				notification.setSnapUrl(getIntent().getExtras().getString("snap_url"));
			}
			M7Debug(TAG, "alertId=" + notification.getAlertId());
			M7Debug(TAG, "snapUrl=" + notification.getSnapUrl());

			// head refresh
			btnHeadRefresh = (Button) findViewById(R.id.main_head_refresh);
			btnHeadRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					downloadImage();
				}
			});
			btnHeadRefreshLan = (Button) findViewById(R.id.main_head_refresh_lan);
			btnHeadRefreshLan.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					downloadImage();
				}
			});
			// Applies the layout for the orientation at launch; later rotations go through
			// onConfigurationChanged.
			ChangeOrientation(getResources().getConfiguration().orientation);
			
			// download image
			downloadImage();
		}
	}

	// event
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false lets the event fall through as unhandled while the detectors are unset.
		if (null == mScaleGestureDetector || null == mGestureDetector) {
			return false;
		}
		// Two or more pointers mean a pinch, which goes to the scale detector; single-pointer
		// scrolls and double taps go to the gesture detector.
		if (ev.getPointerCount() >= 2) {
			return mScaleGestureDetector.onTouchEvent(ev);
		} else {
			return mGestureDetector.onTouchEvent(ev);
		}
	}

	public class GestureListener extends GestureDetector.SimpleOnGestureListener {
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Scroll distances are the previous position minus the current one, so MoveView
			// offsets by their negation to move the view with the finger.
			mScaleGestureListener.MoveView((int) distanceX, (int) distanceY);
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		public boolean onDoubleTap(MotionEvent ev) {
			mScaleGestureListener.Clear();
			return super.onDoubleTap(ev);
		}
	}

	/**
	 * Remembers the view's bounds from SetView as the home position and keeps the accumulated zoom
	 * in beforeFactor, clamped to the range 1 to 4.
	 */
	public class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
		private View mView = null;
		private float beforeFactor = 1;
		private float mPivotX;
		private float mPivotY;
		private int left;
		private int top;
		private int right;
		private int bottom;

		/**
		 * Call this after the view is laid out, since the bounds read here are the home position,
		 * and before MoveView, which has no null check on mView.
		 */
		public void SetView(View v) {
			mView = v;
			left = mView.getLeft();
			top = mView.getTop();
			right = mView.getRight();
			bottom = mView.getBottom();
			M7Debug(TAG, "init " + left + "-" + top + "-" + right + "-" + bottom);
		}

		public void MoveView(int x, int y) {
			M7Debug(TAG, "init " + left + "-" + top + "-" + right + "-" + bottom);
			M7Debug(TAG, "move " + mView.getLeft() + "-" + mView.getTop() + "-" + mView.getRight() + "-" + mView.getBottom() + " / " + x + "-" + y);
			// Each clamp stops an edge from crossing inside the home bounds. Example: home left 0,
			// current left -50, x -80 gives -50+80 = 30 > 0, so x becomes -50 and the view moves
			// right only 50, back to 0.
			if (mView.getLeft() - x > left) {
				x = mView.getLeft() - left;
			}
			if (mView.getRight() - x < right) {
				x = mView.getRight() - right;
			}
			if (mView.getTop() - y > top) {
				y = mView.getTop() - top;
			}
			if (mView.getBottom() - y < bottom) {
				y = mView.getBottom() - bottom;
			}

			mView.offsetLeftAndRight(-x);
			mView.offsetTopAndBottom(-y);
		}

		/**
		 * Double tap calls this to drop the scale animation, reset the zoom to 1 and restore the
		 * home bounds.
		 */
		public void Clear() {
			if (null == mView) {
				return;
			}
			mView.clearAnimation();
			beforeFactor = 1;
			mView.layout(left, top, right, bottom);
			M7Debug(TAG, "restore " + left + "-" + top + "-" + right + "-" + bottom);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (null == mView) {
				return true;
			}
			// These exact float comparisons hold because the clamps below store exactly 4 or 1.
			// They ignore further zoom-in at the maximum and zoom-out at the minimum.
			if (beforeFactor == 4 && detector.getScaleFactor() > 1) {
				return true;
			}
			if (beforeFactor == 1 && detector.getScaleFactor() < 1) {
				return true;
			}
			// The detector's factor is relative to the previous event, so it multiplies the stored
			// zoom. Example: 2 × 1.5 = 3, while 2 × 2.5 = 5 clamps to 4. setFillAfter keeps the
			// scaled look after the animation ends.
			float factor = beforeFactor * detector.getScaleFactor();
			if (factor < 1) {
				factor = 1;
			}
			if (factor > 4) {
				factor = 4;
			}
			ScaleAnimation animation = new ScaleAnimation(beforeFactor, factor, beforeFactor, factor, mPivotX, mPivotY);
			animation.setFillAfter(true);
			mView.startAnimation(animation);

			beforeFactor = factor;
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (null == mView) {
				return true;
			}
			// Pivot X is the focus point relative to the view's left edge. Pivot Y is the view's
			// top plus half its height, using a right shift to halve it.
			mPivotX = detector.getFocusX() - mView.getLeft();
			mPivotY = mView.getTop() + (mView.getHeight() >> 1);
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			if (null == mView) {
				return;
			}
			// Commits the final detector factor to the layout width only and keeps the height.
			// Left shifts so the pivot keeps its fraction of the width. Example: width 400, factor
			// 1.5, pivot 100 gives width 600 and left moved 200 × 0.25 = 50 pixels leftward.
			float factor = detector.getScaleFactor();
			int width = (int) (mView.getWidth() * factor);
			int height = mView.getHeight();
			int left = (int) (mView.getLeft() - (width - mView.getWidth()) * (mPivotX / mView.getWidth()));
			int top = mView.getTop();
			mView.layout(left, top, left + width, top + height);
			mView.clearAnimation();
		}
	}

	// function
	public static byte[] getImage(String path) throws Exception {
		// Returns the response body only on HTTP 200; any other code, or an exception while
		// connecting or reading, leaves data null. The body is copied in 1024-byte chunks. An
		// error from close in the finally block still propagates, and downloadHandle catches it.
		HttpURLConnection conn = null;
		ByteArrayOutputStream outStream = null;
		InputStream inStream = null;
		byte[] data = null;
		try {
			URL url = new URL(path);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.connect();
			int resultCode = conn.getResponseCode();
			if (resultCode == HttpURLConnection.HTTP_OK) {
				byte[] buffer = new byte[1024];
				int len;
				outStream = new ByteArrayOutputStream();
				inStream = conn.getInputStream();
				while ((len = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				data = outStream.toByteArray();
			}
		} catch (Exception e) {
			// failure yields null
		} finally {
			if (null != outStream) {
				outStream.close();
			}
			if (null != inStream) {
				inStream.close();
			}
			if (null != conn) {
				conn.disconnect();
			}
		}
		return data;
	}

	/**
	 * Requires the refresh buttons, which onCreate binds only when the extras are valid. Hiding
	 * them during the download means they cannot start another thread until the handler shows them
	 * again.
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

	// listener
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity directly and returns true so the event goes no
		// further.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			M7Debug(TAG, "back keydown...");
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Landscape makes the window full screen and hides the portrait header, leaving the landscape
	 * header to the tap toggle. Portrait reverses both window flags, shows the portrait header and
	 * hides the landscape one.
	 */
	private void ChangeOrientation(int orientation) {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(params);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			header.setVisibility(View.GONE);
		} else {
			params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(params);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			header.setVisibility(View.VISIBLE);
			header_lan.setVisibility(View.GONE);
		}
	}

	/**
	 * Re-applies the window flags and headers for the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ChangeOrientation(newConfig.orientation);
	}
}
