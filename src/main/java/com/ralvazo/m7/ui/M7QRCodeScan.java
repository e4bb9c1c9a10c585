/*
 * Scans a QR code with the camera to add a camera by its ID and PIN. onCreate sets up
 * CameraManager, the title fragment, the manual-entry link and the inactivity timer, and requests
 * camera permission on API levels above 22. The camera opens in onResume when a preview surface
 * already exists, or later in surfaceCreated. onPause stops the CaptureActivityHandler and closes
 * the driver. handleDecode splits the decoded text into ID and PIN and opens either M7CameraEdit
 * or M7QRCodeScanErr.
 */
package com.ralvazo.m7.ui;

import android.Manifest;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ralvazo.m7.R;
import com.ralvazo.m7.common.StringUtils;
import com.ralvazo.m7.zxing.camera.CameraManager;
import com.ralvazo.m7.zxing.decoding.CaptureActivityHandler;
import com.ralvazo.m7.zxing.decoding.InactivityTimer;
import com.ralvazo.m7.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.Vector;

public class M7QRCodeScan extends BaseActivity implements SurfaceHolder.Callback, ActivityCompat.OnRequestPermissionsResultCallback {

	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume reads it to choose between
	 * opening the camera at once and waiting for the surface callback.
	 */
	private boolean hasSurface;
	/**
	 * decodeFormats and characterSet are only ever null in this class and are handed unchanged to
	 * CaptureActivityHandler.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	/**
	 * Turned off in onResume when the ringer is not in normal mode, so scans then only vibrate.
	 */
	private boolean playBeep;
	private static final float BEEP_VOLUME = 0.10f;
	private boolean vibrate;
	private static final long VIBRATE_DURATION = 200L;
	private M7Title mTitle;
	private LinearLayout scan_desc;
	private TextView mManual;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_scan);
		CameraManager.init(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		mTitle = new M7Title();
		mTitle.SetOnTitleButtonClickListener (new M7Title.TitleButtonClickListener() {
			@Override
			public boolean onButtonClick(M7Title.ButtonType button)	{
				if (button == M7Title.ButtonType.Back)
				{
					M7QRCodeScan.this.finish();
					return true;
				}
				return false;
			}
		});
		ft.replace(R.id.id_title, mTitle);
		ft.commit();

		scan_desc = (LinearLayout) findViewById(R.id.scan_desc);

		mManual = (TextView) findViewById(R.id.add_manual);
		mManual.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mManual.getPaint().setAntiAlias(true);
		mManual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Manual entry opens M7CameraEdit with the QRCode type and no ID or PIN, and
				// closes the scanner.
				Intent intent = new Intent(M7QRCodeScan.this, M7CameraEdit.class);
				intent.putExtra("type", M7CameraInfoView.Type.QRCode);
				startActivity(intent);
				finish();
			}
		});

		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);

		// The camera permission is requested at run time only above API 22. Request code 1 is the
		// value matched in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == 1) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
			}
			else
			{
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mTitle.HideButton(M7Title.ButtonType.All_But_Back);
		mTitle.ShowButton(M7Title.ButtonType.Back);
		mTitle.SetTitle(R.string.title_qrcode);

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// When resuming while the surface still exists, surfaceCreated will not fire again, so the
		// camera must be opened here.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The handler is stopped before the driver closes and then nulled, so initCamera builds a
		// fresh one on the next resume.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	public void handleDecode(Result obj, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();

		String result = obj.getText();
		String camera_id = "";
		String camera_pin = "";
		boolean valid = false;
		// Only 16- or 17-character text is parsed. The first 12 characters are the ID. The PIN
		// starts at index 12 for 16 characters, or at 13 for 17, skipping one character. Either
		// way the PIN is 4 characters, and both parts must pass the StringUtils checks.
		if (!result.equals("") && (result.length() == 16 || result.length() == 17)) {
			camera_id = result.substring(0, 12);
			camera_pin = result.substring(result.length()==16?12:13);
			if (StringUtils.isCamID(camera_id) && StringUtils.isPINCode(camera_pin)) {
				valid = true;
			}
		}

		if (valid) {
			Intent resultIntent = new Intent(this, M7CameraEdit.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("type", M7CameraInfoView.Type.QRCode);
			bundle.putString("camera_id", camera_id);
			bundle.putString("camera_pin", camera_pin);
			resultIntent.putExtras(bundle);
			this.startActivity(resultIntent);
			M7QRCodeScan.this.finish();
		} else {
			// The scanner is not finished on a rejected code, so leaving the error screen returns
			// to scanning.
			Intent resultIntent = new Intent(this, M7QRCodeScanErr.class);
			Bundle bundle = new Bundle();
			bundle.putString("result", result);
			resultIntent.putExtras(bundle);
			this.startActivity(resultIntent);
		}


	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		// If openDriver fails, the method returns before creating the handler, so no decoding runs
		// until a later resume succeeds.
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;

	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}

	private void initBeepSound() {
		// The player is built once and reused across resumes. An IOException while loading the
		// sound leaves it null, so playBeepSoundAndVibrate skips the beep.
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinding on completion lets the next start replay the beep from the beginning.
			mediaPlayer.seekTo(0);
		}
	};

}
