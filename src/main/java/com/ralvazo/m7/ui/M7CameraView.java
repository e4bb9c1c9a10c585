/*
 * Plays the live video of one camera passed in the launching intent and drives its play, stop,
 * audio, talk and PTZ controls. Worker threads do the blocking work: a connect thread logs in and
 * starts video, an autoplay thread checks the link about every ten seconds and reconnects, and a
 * stop thread tears the stream down. They share the boolean flags _isConnecting, _isDisconnecting,
 * _isQuiting and _isStopAutoplay plus the three thread fields, and hand all view changes to
 * handlers created on the main thread. libVLC layout callbacks reach changeSurfaceSize through a
 * weak handler, which sizes the SurfaceView for the current fit mode. The connection is built in
 * onCreate, connected in onStart and released by quit, which joins every worker before cleanup.
 */
package com.ralvazo.m7.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.common.M7CameraConnection;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7Event;
import com.ralvazo.m7.common.M7NB;
import com.ralvazo.m7.common.StringUtils;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.common.WeakHandler;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.data.M7PtzCtrlInfo;

import java.io.File;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;

// 摄像头视频播放界面
@SuppressWarnings("deprecation")
public class M7CameraView extends BaseActivity implements IVLCVout.OnNewVideoLayoutListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "M7/M7CameraView";
    /**
     * Set from the intent in onCreate and replaced by a copy on a reload event. Its audio value is
     * 0 for off and 1 for on; the toolbar and the audio and talk handlers read and write that
     * value.
     */
    private M7CameraInfo camera;
    /**
     * Registered in onCreate once a camera is known and unregistered in onDestroy under the same
     * non-null camera condition, so the two calls always pair.
     */
    private M7Event eventReceiver = new M7Event();

    private LinearLayout camera_view_footer;
    private LinearLayout camera_view_subtitle;

    private RelativeLayout camera_view_header;
    private RelativeLayout camera_view_header_lan;

    private TextView camera_view_name;
    private TextView camera_view_ip;
    private TextView camera_view_status;

    private ImageButton btnHeadSettings;
    private ImageButton btnHeadSettingsLan;
    private ImageButton btnHeadBack;
    private ImageButton btnHeadBackLan;

    private Button main_footbar_play;
    private Button main_footbar_stop;

    private Button main_footbar_audio_on;
    private Button main_footbar_audio_off;
    private Button main_footbar_talk_on;
    private Button main_footbar_talk_off;

    /**
     * Video geometry filled by onNewVideoLayout, or by setVideoSize when still zero; a zero width
     * or height makes changeSurfaceSize return without resizing.
     */
    private int mVideoVisibleHeight;
    private int mVideoVisibleWidth;
    private int mSarNum;
    private int mSarDen;
    private int mVideoHeight;
    private int mVideoWidth;
    /**
     * Index into the SURFACE_* fit modes below; nothing in this class reassigns it, so resizing
     * uses SURFACE_BEST_FIT.
     */
    private int mCurrentSize = 0;
    private final static int SURFACE_BEST_FIT = 0;
    private final static int SURFACE_FIT_SCREEN = 1;
    private final static int SURFACE_FILL = 2;
    private final static int SURFACE_16_9 = 3;
    private final static int SURFACE_4_3 = 4;
    private final static int SURFACE_ORIGINAL = 5;

    /**
     * Created during construction on the main thread, so a Runnable posted from any worker thread
     * runs on the UI thread; setToolbar and hideVideo rely on this to touch views safely from
     * worker threads.
     */
    private Handler _handler_update_status = new Handler();
    private Handler _handler_update_toolbar = new Handler();
    private Handler _handler_hide_video = new Handler();
    /**
     * Text for the overlay on the video area, while _status_text below feeds the status line; both
     * are copied into the views by runnableUpdateStatus.
     */
    private String _msg_text;
    private String _snapshot_filename;

    /**
     * Each field holds a running worker or null; the connect, stop and autoplay runnables null
     * their own field when they finish, and cameraConnect treats a non-null connect field as a
     * connect in progress.
     */
    private Thread _thrd_connect_cameras = null;
    private Thread _thrd_autoplay_cameras = null;
    private Thread _thrd_stop_cameras = null;
    /**
     * Flags shared between the UI thread and the workers: _isStopAutoplay ends the autoplay loop,
     * _isQuiting blocks every handler once quit has begun, and _isConnecting and _isDisconnecting
     * gate the play and stop paths and the toolbar.
     */
    private boolean _isStopAutoplay = false;
    private boolean _isQuiting = false;
    private boolean _isConnecting = false;
    private boolean _isDisconnecting = false;

    private String _status_text;

    M7CameraConnection connection;

    FrameLayout videoViewFrame;
    SurfaceHolder videoViewHolder;
    SurfaceView videoView;
    TextView videoViewMsg;

    // PTZ
    private Button main_footbar_ptz;
    private LinearLayout camera_view_ptz_pannel;
    private RelativeLayout camera_view_ptz_pannel_hx;
    private ImageView ptz_iris_in;
    private ImageView ptz_iris_out;
    private ImageView ptz_focus_in;
    private ImageView ptz_focus_out;
    private ImageView ptz_rotate_up;
    private ImageView ptz_rotate_down;
    private ImageView ptz_rotate_left;
    private ImageView ptz_rotate_right;
    private ImageView ptz_zoom_in;
    private ImageView ptz_zoom_out;

    private ImageView ptz_rotate_autorotate;
    private ImageView ptz_rotate_stop;
    private ImageView ptz_preset;
    private ImageView ptz_recall;
    private ImageView ptz_cruise_start;
    private ImageView ptz_cruise_stop;
    private ImageView ptz_cruise_default;

    /**
     * True while the PTZ panel is open in portrait; ChangeOrientation reads it to bring the panel
     * back after a landscape spell hid it.
     */
    private boolean camera_view_ptz_pannel_show;

    /**
     * Zero-based index into ptz_preset_no; the index itself, not the label, is what preset set and
     * recall send to the camera.
     */
    private int ptz_preset_current = 0;
    private String ptz_preset_no[] = null;
    private LinearLayout ptz_preset_dropdownlist_bg;
    private TextView ptz_preset_dropdownlist;
    private LinearLayout ptz_speed_bg;
    private SeekBar ptz_speed;

    /**
     * Message codes for VideoPlayerHandler; they share values with SURFACE_4_3 and
     * SURFACE_ORIGINAL but are matched against msg.what, not against mCurrentSize.
     */
    public static final int SURFACE_ZOOM = 4;
    public static final int SURFACE_DRAG = 5;

    /**
     * Handles touch gestures on the video frame; it is paused while the PTZ panel is open so its
     * gestures do not compete with the panel buttons.
     */
    private PanAndZoomListener mPanZoomListerner = null;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() is dereferenced without a check, so the caller must always pass a "camera"
        // extra. A null camera value sends the user back to the top activity and finishes this
        // one, which then skips onStart and onResume.
        camera = (M7CameraInfo) getIntent().getExtras().getSerializable("camera");
        if (null == camera) {
            M7Common.M7Debug(TAG, "camera is null, goto top activity");
            gotoTop();
            finish();
            return;
        }
        // Both NB models use the camera_view_hx layout, which holds ptz_panel_hx; the others use
        // camera_view with ptz_panel. Code below null-checks both panel views because each layout
        // may carry only one.
        if (camera.getModel() == M7CameraInfo.M7_TYPE_NB || camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
            setContentView(R.layout.camera_view_hx);
        }
        else {
            setContentView(R.layout.camera_view);
        }
        // Registered before any view lookup so a reload broadcast arriving early still reaches
        // eventListener, which guards on _isQuiting and isFinishing.
        eventReceiver.registerReceiver(this, eventListener);

        camera_view_header = (RelativeLayout) findViewById(R.id.main_head);
        camera_view_header_lan = (RelativeLayout) findViewById(R.id.main_head_lan);
        camera_view_footer = (LinearLayout) findViewById(R.id.main_footbar);
        camera_view_subtitle = (LinearLayout) findViewById(R.id.camera_view_subtitle);

        camera_view_ptz_pannel = (LinearLayout) findViewById(R.id.ptz_panel);
        camera_view_ptz_pannel_hx = (RelativeLayout) findViewById(R.id.ptz_panel_hx);
        camera_view_ptz_pannel_show = false;

        camera_view_name = (TextView) findViewById(R.id.camera_view_name);
        camera_view_ip = (TextView) findViewById(R.id.camera_view_ip);
        camera_view_status = (TextView) findViewById(R.id.camera_view_status);

        // Shared by the portrait and landscape back buttons; the _isQuiting check keeps a second
        // tap from starting a second quit.
        android.view.View.OnClickListener onBackClick = new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_isQuiting)
                    return;
                quit(true);
            }
        };
        btnHeadBack = (ImageButton) findViewById(R.id.head_back);
        btnHeadBack.setOnClickListener(onBackClick);
        btnHeadBackLan = (ImageButton) findViewById(R.id.head_back_lan);
        btnHeadBackLan.setOnClickListener(onBackClick);
        android.view.View.OnClickListener onSettingsClick = new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(M7CameraView.this, M7Properties.class);
                it.putExtra("camera", camera);
                startActivity(it);
            }
        };
        btnHeadSettings = (ImageButton) findViewById(R.id.head_settings);
        btnHeadSettings.setOnClickListener(onSettingsClick);
        btnHeadSettingsLan = (ImageButton) findViewById(R.id.head_settings_lan);
        btnHeadSettingsLan.setOnClickListener(onSettingsClick);
        // Both settings buttons keep their listener but start hidden, so M7Properties can only be
        // reached if code elsewhere makes them visible.
        btnHeadSettings.setVisibility(View.GONE);
        btnHeadSettingsLan.setVisibility(View.GONE);

        main_footbar_ptz = (Button) findViewById(R.id.main_footbar_ptz);
        // Only these four models get their PTZ views looked up and wired; for the rest the PTZ
        // fields stay null and the toggle listener below ignores them.
        if (camera.getModel() == M7CameraInfo.M7_TYPE_RALVAZO || camera.getModel() == M7CameraInfo.M7_TYPE_RALVAZO_HD
            || camera.getModel() == M7CameraInfo.M7_TYPE_NB || camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P)
        {
            initPtzPanel();
        }

        main_footbar_ptz.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_isQuiting)
                    return;
                // An NB_P2P camera with an NVR chip, or a user without PTZ rights, gets no panel
                // at all; the click is dropped silently.
                if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && camera.getChip_type() == M7NB.M7_CHIP_NVR) {
                    return;
                }
                if (AppContext.getAppContext().isUserNoPtzControl()) {
                    return;
                }
                if (camera.getModel() == M7CameraInfo.M7_TYPE_RALVAZO || camera.getModel() == M7CameraInfo.M7_TYPE_RALVAZO_HD || camera.getModel() == M7CameraInfo.M7_TYPE_NB
                    || camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P)
                {
                    // Opening the panel resets and pauses pan and zoom, so the video returns to
                    // its normal size and touches on it stop moving the picture; closing resumes
                    // the gestures.
                    if (!camera_view_ptz_pannel_show) {
                        mPanZoomListerner.Reset();
                        mPanZoomListerner.SetPaused(true);
                        camera_view_ptz_pannel_show = true;

                        if (camera_view_ptz_pannel != null) {
                            camera_view_ptz_pannel.setVisibility(View.VISIBLE);
                        }
                        if (camera_view_ptz_pannel_hx != null) {
                            camera_view_ptz_pannel_hx.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        mPanZoomListerner.SetPaused(false);
                        camera_view_ptz_pannel_show = false;

                        if (camera_view_ptz_pannel != null) {
                            camera_view_ptz_pannel.setVisibility(View.GONE);
                        }
                        if (camera_view_ptz_pannel_hx != null) {
                            camera_view_ptz_pannel_hx.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        android.view.View.OnClickListener onPlayClick = new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Setting _isConnecting before setToolbar makes the toolbar show the stop button
                // at once, before the connect thread has logged in; connectCameraHandle clears it
                // when done.
                if (_isConnecting || _isDisconnecting || _isQuiting)
                    return;

                _isConnecting = true;
                setToolbar();

                M7Common.M7Debug(TAG, "camconnect...");
                cameraConnect(false);
            }
        };
        main_footbar_play = (Button) findViewById(R.id.main_footbar_play);
        main_footbar_play.setOnClickListener(onPlayClick);

        main_footbar_stop = (Button) findViewById(R.id.main_footbar_stop);
        main_footbar_stop.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (_isQuiting)
                    return;

                // A stop already running is not doubled; the status and overlay switch to the
                // disconnecting text before the thread starts so the user sees feedback
                // immediately.
                if (_thrd_stop_cameras != null && _thrd_stop_cameras.isAlive())
                    return;

                videoViewMsg.setVisibility(View.VISIBLE);
                _status_text = M7Common.readString(R.string.status_disconnecting);
                _msg_text = M7Common.readString(R.string.status_disconnecting);
                _handler_update_status.post(runnableUpdateStatus);

                _thrd_stop_cameras = new Thread(stopCameraHandle);
                _thrd_stop_cameras.start();

                M7Common.M7Debug(TAG, "camstop...");
            }
        });

        main_footbar_audio_on = (Button) findViewById(R.id.main_footbar_audio_on);
        main_footbar_audio_off = (Button) findViewById(R.id.main_footbar_audio_off);
        main_footbar_audio_on.setOnClickListener(cameraAudioHandler);
        main_footbar_audio_off.setOnClickListener(cameraAudioHandler);

        main_footbar_talk_on = (Button) findViewById(R.id.main_footbar_talk_on);
        main_footbar_talk_off = (Button) findViewById(R.id.main_footbar_talk_off);
        main_footbar_talk_on.setOnClickListener(cameraTalkOnHandler);
        main_footbar_talk_off.setOnClickListener(cameraTalkOffHandler);

        camera_view_name.setText(camera.getName());
        String ip = camera.getIp();
        // A 16-character P2P id is shown split after its twelfth character, so ABCDEFGHIJKL1234
        // appears as ABCDEFGHIJKL-1234; ids of any other length are shown as they are.
        if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && ip.length() == 16) {
            ip = ip.substring(0, 12) + "-" + ip.substring(12);
        }
        camera_view_ip.setText(ip);
        _status_text = M7Common.readString(R.string.status_not_connected);
        camera_view_status.setText(_status_text);

        videoViewMsg = (TextView) findViewById(R.id.camera_view_video_msg);

        videoView = (SurfaceView) findViewById(R.id.camera_view_video);
        videoView.setVisibility(View.VISIBLE);
        videoViewHolder = videoView.getHolder();
        // The surface format is set before the holder is passed to the connection, so video
        // rendering starts with a surface already in RGBX_8888.
        videoViewHolder.setFormat(PixelFormat.RGBX_8888);

        videoViewFrame = (FrameLayout) findViewById(R.id.camera_view_video_frame);

        // The click callback only matters in landscape, where it toggles the landscape header over
        // the full-screen video; in portrait a tap does nothing here.
        mPanZoomListerner = new PanAndZoomListener(videoViewFrame, videoView, mCurrentSize, new PanAndZoomListener.PanAndZoomListenerCallback() {
            @Override
            public void sizeChanged() {
            }

            @Override
            public void click() {
                if (_isQuiting)
                    return;

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (camera_view_header_lan.getVisibility() == View.VISIBLE) {
                        camera_view_header_lan.setVisibility(View.GONE);
                    }
                    else {
                        camera_view_header_lan.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        videoViewFrame.setOnTouchListener(mPanZoomListerner);
        connection = new M7CameraConnection(this);

        // Gives the connection the render surface and this activity as the layout listener, so
        // onNewVideoLayout receives every new video size; volume keys then adjust the music stream
        // used for playback.
        connection.setVlcSurfaceHolder(videoViewHolder, this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        connection.setListener(new M7CameraConnection.M7CameraConnectionListener() {
            // Created while onCreate runs on the main thread, so every callback below, whatever
            // thread the connection calls it from, moves its view work to the UI thread through
            // hRun.
            private Handler hRun = new Handler();

            @Override
            public void vout() {
                hRun.post(new Runnable() {
                    @Override
                    public void run() {
                        M7Common.M7Debug(TAG, "vout start");
                        if (_isQuiting)
                            return;
                        // First picture shown: the overlay message is hidden and a snapshot is
                        // taken a second later for the camera's live picture.
                        videoView.setVisibility(View.VISIBLE);
                        videoViewMsg.setVisibility(View.GONE);
                        doSnapshot();
                        M7Common.M7Debug(TAG, "vout end");
                    }
                });
            }

            @Override
            public void timeChanged(long l) {
            }

            @Override
            public void stopped() {
                hRun.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_isQuiting)
                            return;
                        M7Common.M7Debug(TAG, "stop start");
                        videoViewMsg.setVisibility(View.VISIBLE);
                        M7Common.M7Debug(TAG, "stop end");
                    }
                });
            }

            @Override
            public void statusChanged(String msg, String bps, boolean isrun) {
                if (_isQuiting)
                    return;
                M7Common.M7Debug(TAG, "status start: [" + msg + "] [" + bps + "]");
                // An empty msg keeps the previous status text, and bps replaces the overlay text
                // only while running or when non-empty; for example a stop reported with empty bps
                // leaves the last overlay message in place.
                if (msg != null && !"".equals(msg)) {
                    _status_text = msg;
                }

                if (isrun || !StringUtils.isEmpty(bps)) {
                    _msg_text = bps;
                }
                hRun.post(new Runnable() {
                    @Override
                    public void run() {
                        M7Common.M7Debug(TAG, "status:" + _status_text + ", msg:" + _msg_text);
                        _handler_update_status.post(runnableUpdateStatus);
                        M7Common.M7Debug(TAG, "status end");
                    }
                });

            }

            @Override
            public void snapshot(String filename) {
                M7Common.M7Debug(TAG, "snapshot start:" + filename);
                // The file name is stored in a field before posting, so if two snapshots arrive
                // before the post runs, the later name is the one saved.
                _snapshot_filename = filename;
                hRun.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_isQuiting)
                            return;

                        doSaveSnapshot(_snapshot_filename);
                        M7Common.M7Debug(TAG, "snapshot end");
                    }
                });
            }

            @Override
            public void lengthChanged(long l) {
            }

            @Override
            public void error() {
            }

            @Override
            public void ended() {
            }

            @Override
            public void talk_error() {
                hRun.post(new Runnable() {
                    @Override
                    public void run() {
                        M7Common.M7Debug(TAG, "talk error");
                        if (_isQuiting)
                            return;
                        setToolbar();
                    }
                });
            }
        });

        // Initial toolbar state: audio, mic and play buttons are set from the camera and
        // connection before any connect has begun.
        setToolbar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart always starts a connect attempt. cameraConnect itself skips it when video is
        // already playing or a connect thread is alive, e.g. when returning from another activity;
        // while video plays no connect runs to clear the flag, so it is not set then.
        _isConnecting = !connection.isPlaying();

        M7Common.M7Debug(TAG, "cameraConnect(false) start");
        cameraConnect(false);
        M7Common.M7Debug(TAG, "cameraConnect(false) end");

        // Applies the window flags and header visibility for the orientation the activity starts
        // in, since onConfigurationChanged only fires on a later change.
        ChangeOrientation(getResources().getConfiguration().orientation);

    }

    /**
     * Safe to call from any thread because the update is posted to a main-thread handler rather
     * than run in place.
     */
    private void setToolbar() {
        _handler_update_toolbar.post(runnableUpdateToolbar);
    }

    private void hideVideo() {
        _handler_hide_video.post(runnableHideVideo);
    }

    /**
     * Remembers whether playback audio was on when talk started, so stopping talk can restore it;
     * talk_has_permission is refreshed by RequireTalkPermission on each talk tap.
     */
    private boolean audio_is_on_before_talk = false;
    private boolean talk_has_permission = false;

    /**
     * One listener serves both audio buttons and toggles from the camera's stored audio value;
     * turning audio on first turns the mic off, so listening and talking are not on together, then
     * broadcasts the new state with the camera.
     */
    private View.OnClickListener cameraAudioHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean audio_on = false;
            if (camera.getAudio() == 0)
                audio_on = true;

            M7Common.M7Debug(TAG, "set audio " + (audio_on ? "on" : "off"));

            if (audio_on) {
                connection.setMic(false);
                connection.setAudio(true);
                camera.setAudio(1);
            }
            else {
                connection.setAudio(false);
                camera.setAudio(0);
            }

            setToolbar();
            M7Event.sendBroadcast(M7CameraView.this, M7Event.EventType.audio, "camera", camera);
        }
    };

    /**
     * Shown while the mic is on, so a tap here ends talk and turns playback audio back on only if
     * it was on when talk began.
     */
    private View.OnClickListener cameraTalkOnHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            M7Common.M7Debug(TAG, "click mic on button, stop talk");
            connection.setMic(false);
            if (audio_is_on_before_talk) {
                connection.setAudio(true);
                camera.setAudio(1);
            }
            setToolbar();
        }
    };

    /**
     * Shown while the mic is off, so a tap starts talk. On the first tap without permission the
     * request is only launched and talk does not start; the user must tap again after granting it.
     */
    private View.OnClickListener cameraTalkOffHandler = new View.OnClickListener() {
        public void onClick(View v) {
            M7Common.M7Debug(TAG, "click mic off button, start talk");
            RequireTalkPermission();
            if (talk_has_permission) {
                connection.setMic(true);
                audio_is_on_before_talk = (camera.getAudio() == 1);
                // Playback audio is muted only when it was on and the connection confirms the mic
                // actually opened, which avoids silencing audio when talk failed to start.
                if (audio_is_on_before_talk && connection.isMicOn()) {
                    connection.setAudio(false);
                    camera.setAudio(0);
                }
                setToolbar();
            }
        }
    };

    private void RequireTalkPermission() {
        // Runtime permission checks apply from API 23 upward; below that RECORD_AUDIO is granted
        // at install and the flag is simply set true.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                talk_has_permission = false;
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, 1);
            }
            else {
                talk_has_permission = true;
            }
        }
        else {
            talk_has_permission = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1, the RECORD_AUDIO request, is handled; a denial or an empty result
        // leaves talk_has_permission false as RequireTalkPermission set it.
        switch (requestCode) {
        case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                talk_has_permission = true;
            }
            break;
        }
        }
    }

    /**
     * Checks that the snapshot file exists and decodes as an image, then broadcasts a snapshot
     * event so other screens can refresh; the bitmap is not kept. Returns false for a missing or
     * undecodable file.
     */
    private boolean doSaveSnapshot(String file) {
        boolean isSuccess = false;
        File f = new File(file);
        if (f.exists()) {
            M7Common.M7Debug(TAG, "file exists, length: " + f.length());
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // A sample size of 2 decodes at half width and height, a quarter of the pixels, which
            // is enough to prove the file is a valid image.
            opt.inSampleSize = 2;
            Bitmap cameraBitmap = BitmapFactory.decodeFile(file, opt);
            if (cameraBitmap == null) {
                M7Common.M7Debug(TAG, "decode to bitmap null");
                isSuccess = false;
            }
            else {
                try {
                    M7Common.M7Debug(TAG, "update picture");
                    M7Event.sendBroadcast(this, M7Event.EventType.snapshot);
                    isSuccess = true;
                }
                catch (Exception e) {
                    M7Common.M7Debug(TAG, "update picture error: " + e.getMessage());
                    e.printStackTrace();
                    isSuccess = false;
                }
            }
        }
        else {
            M7Common.M7Debug(TAG, "file not exists");
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Waits one second after the first frame, then saves a picture to the live picture folder
     * under the camera id, so each camera always uses the same file path; nothing happens if the
     * stream stopped meanwhile.
     */
    private void doSnapshot() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (_isQuiting)
                    return;
                if (connection != null) {
                    if (connection.isPlaying()) {
                        String file = AppContext.getAppContext().getLivePicPath() + File.separator + camera.getCamId() + ".jpg";
                        connection.snapshot(file);
                    }
                }
            }
        }, 1000);
    }

    /**
     * Every lookup is null-checked because each layout holds a different subset of PTZ views.
     * Hold-type buttons get the touch listener, one-shot buttons the click listener.
     */
    private void initPtzPanel() {
        ptz_iris_in = (ImageView) findViewById(R.id.ptz_iris_in);
        if (ptz_iris_in != null) {
            ptz_iris_in.setOnTouchListener(ptzButtonTouchListener);
        }
        ptz_iris_out = (ImageView) findViewById(R.id.ptz_iris_out);
        if (ptz_iris_out != null) {
            ptz_iris_out.setOnTouchListener(ptzButtonTouchListener);
        }
        ptz_focus_in = (ImageView) findViewById(R.id.ptz_focus_in);
        if (ptz_focus_in != null) {
            ptz_focus_in.setOnTouchListener(ptzButtonTouchListener);
        }
        ptz_focus_out = (ImageView) findViewById(R.id.ptz_focus_out);
        if (ptz_focus_out != null) {
            ptz_focus_out.setOnTouchListener(ptzButtonTouchListener);
        }
        ptz_rotate_up = (ImageView) findViewById(R.id.ptz_rotate_up);
        if (ptz_rotate_up != null) {
            ptz_rotate_up.setOnTouchListener(ptzButtonTouchListener);
        }
        ptz_rotate_left = (ImageView) findViewById(R.id.ptz_rotate_left);
        if (ptz_rotate_left != null) {
            ptz_rotate_left.setOnTouchListener(ptzButtonTouchListener);
        }
        ptz_rotate_right = (ImageView) findViewById(R.id.ptz_rotate_right);
        if (ptz_rotate_right != null) {
            ptz_rotate_right.setOnTouchListener(ptzButtonTouchListener);
        }
        ptz_rotate_down = (ImageView) findViewById(R.id.ptz_rotate_down);
        if (ptz_rotate_down != null) {
            ptz_rotate_down.setOnTouchListener(ptzButtonTouchListener);
        }
        ptz_zoom_in = (ImageView) findViewById(R.id.ptz_zoom_in);
        if (ptz_zoom_in != null) {
            ptz_zoom_in.setOnTouchListener(ptzButtonTouchListener);
        }
        ptz_zoom_out = (ImageView) findViewById(R.id.ptz_zoom_out);
        if (ptz_zoom_out != null) {
            ptz_zoom_out.setOnTouchListener(ptzButtonTouchListener);
        }

        ptz_rotate_autorotate = (ImageView) findViewById(R.id.ptz_rotate_autorotate);
        if (ptz_rotate_autorotate != null) {
            ptz_rotate_autorotate.setOnClickListener(ptzButtonClickListener);
        }
        ptz_rotate_stop = (ImageView) findViewById(R.id.ptz_rotate_stop);
        if (ptz_rotate_stop != null) {
            ptz_rotate_stop.setOnClickListener(ptzButtonClickListener);
        }
        ptz_preset = (ImageView) findViewById(R.id.ptz_preset);
        if (ptz_preset != null) {
            ptz_preset.setOnClickListener(ptzButtonClickListener);
        }
        ptz_recall = (ImageView) findViewById(R.id.ptz_recall);
        if (ptz_recall != null) {
            ptz_recall.setOnClickListener(ptzButtonClickListener);
        }
        ptz_cruise_start = (ImageView) findViewById(R.id.ptz_cruise_start);
        if (ptz_cruise_start != null) {
            ptz_cruise_start.setOnClickListener(ptzButtonClickListener);
        }
        ptz_cruise_stop = (ImageView) findViewById(R.id.ptz_cruise_stop);
        if (ptz_cruise_stop != null) {
            ptz_cruise_stop.setOnClickListener(ptzButtonClickListener);
        }

        ptz_cruise_default = (ImageView) findViewById(R.id.ptz_cruise_default);
        if (ptz_cruise_default != null) {
            ptz_cruise_default.setOnClickListener(ptzButtonClickListener);
        }

        // Both model groups get 255 labels, "1" to "255", so index 0 shows as 1 and the camera
        // receives the index, one less than the label.
        if (camera.getModel() == M7CameraInfo.M7_TYPE_NB || camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
            int ptz_preset_rows = 255;
            ptz_preset_no = new String[ptz_preset_rows];
            for (int i = 0; i < ptz_preset_rows; i++) {
                ptz_preset_no[i] = String.format("%d", i + 1);
            }
        }
        else {
            int ptz_preset_rows = 255;
            ptz_preset_no = new String[ptz_preset_rows];
            for (int i = 0; i < ptz_preset_rows; i++) {
                ptz_preset_no[i] = String.format("%d", i + 1);
            }
        }
        ptz_preset_current = 0;
        ptz_preset_dropdownlist_bg = (LinearLayout) findViewById(R.id.ptz_preset_dropdownlist_bg);
        if (ptz_preset_dropdownlist_bg != null) {
            ptz_preset_dropdownlist_bg.setPadding(0, 0, 0, 0);
        }
        ptz_preset_dropdownlist = (TextView) findViewById(R.id.ptz_preset_dropdownlist);
        if (ptz_preset_dropdownlist != null) {
            ptz_preset_dropdownlist.setText(ptz_preset_no[ptz_preset_current]);
        }
        if (ptz_preset_dropdownlist_bg != null) {
            ptz_preset_dropdownlist_bg.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The select dialog reports the chosen index to handler_ptz_preset, which
                    // bounds-checks it before updating the label.
                    UIHelper.showSelectDialog(M7CameraView.this, R.string.video_preset_no, ptz_preset_no, ptz_preset_current, handler_ptz_preset);
                }
            });
        }

        ptz_speed_bg = (LinearLayout) findViewById(R.id.ptz_speed_bg);
        if (ptz_speed_bg != null) {
            ptz_speed_bg.setPadding(0, 0, 0, 0);
        }
        ptz_speed = (SeekBar) findViewById(R.id.ptz_speed);
    }

    /**
     * Sends one command per tap, using the speed bar progress as step or 0 when the layout has no
     * speed bar. NB models ignore auto-rotate and cruise start and stop.
     */
    private View.OnClickListener ptzButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int step = 0;
            if (ptz_speed != null) {
                step = ptz_speed.getProgress();
            }
            if (v == ptz_rotate_autorotate) {
                if (camera.getModel() == M7CameraInfo.M7_TYPE_NB || camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
                    return;
                }
                connection.ptzControl(M7PtzCtrlInfo.PTZ_AUTOSCANSTART, step, 0);
            }
            else if (v == ptz_rotate_stop) {
                connection.ptzControl(M7PtzCtrlInfo.PTZ_AUTOSCANSTOP, step, 0);
            }
            else if (v == ptz_preset) {
                connection.ptzControl(M7PtzCtrlInfo.PTZ_PREVPOINTSET, step, ptz_preset_current);
            }
            else if (v == ptz_recall) {
                connection.ptzControl(M7PtzCtrlInfo.PTZ_PREVPOINTCALL, step, ptz_preset_current);
            }
            else if (v == ptz_cruise_start) {
                if (camera.getModel() == M7CameraInfo.M7_TYPE_NB || camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
                    return;
                }
                connection.ptzControl(M7PtzCtrlInfo.PTZ_CRUISESTART, step, 0);
            }
            else if (v == ptz_cruise_stop) {
                if (camera.getModel() == M7CameraInfo.M7_TYPE_NB || camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
                    return;
                }
                connection.ptzControl(M7PtzCtrlInfo.PTZ_CRUISESTOP, step, 0);
            }

            else if (v == ptz_cruise_default) {
                // On HX chips whose type starts with one of these three prefixes, the default
                // position is reached by recalling preset 106; every other camera gets a
                // reposition command.
                if (connection.getChipType() == M7NB.M7_CHIP_HX) {
                    String hxType = connection.getHXType();
                    if (hxType.startsWith("MYM71080i-A-PTZ20X") || hxType.startsWith("MYM74K-HX-PTZ20X") || hxType.startsWith("MYM75MP-HX-PTZ20X")) {
                        connection.ptzControl(M7PtzCtrlInfo.PTZ_PREVPOINTCALL, step, 106);
                    }
                    else {
                        connection.ptzControl(M7PtzCtrlInfo.PTZ_TYPE_REPOSITION, step, 0);
                    }
                }
                else {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_TYPE_REPOSITION, step, 0);
                }
            }

        }
    };

    /**
     * Press sends the start command and release the matching stop, so a camera keeps moving
     * exactly as long as the button is held, at the speed read at each event.
     */
    private View.OnTouchListener ptzButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int step = 0;
            if (ptz_speed != null) {
                step = ptz_speed.getProgress();
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (v == ptz_iris_in) {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_IRISADDSTART, step, 0);
                }
                else if (v == ptz_iris_out) {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_IRISSUBSTART, step, 0);
                }
                else if (v == ptz_focus_in) {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_FOCUSADDSTART, step, 0);
                }
                else if (v == ptz_focus_out) {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_FOCUSSUBSTART, step, 0);
                }
                else if (v == ptz_rotate_up) {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_UPSTART, step, 0);
                }
                else if (v == ptz_rotate_left) {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_LEFTSTART, step, 0);
                }
                else if (v == ptz_rotate_right) {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_RIGHTSTART, step, 0);
                }
                else if (v == ptz_rotate_down) {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_DOWNSTART, step, 0);
                }
                else if (v == ptz_zoom_in) {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_ZOOMADDSTART, step, 0);
                }
                else if (v == ptz_zoom_out) {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_ZOOMSUBSTART, step, 0);
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (v == ptz_iris_in) {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_IRISADDSTOP, step, 0);
                }
                else if (v == ptz_iris_out) {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_IRISSUBSTOP, step, 0);
                }
                else if (v == ptz_focus_in) {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_FOCUSADDSTOP, step, 0);
                }
                else if (v == ptz_focus_out) {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_FOCUSSUBSTOP, step, 0);
                }
                else if (v == ptz_rotate_up) {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_UPSTOP, step, 0);
                }
                else if (v == ptz_rotate_left) {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_LEFTSTOP, step, 0);
                }
                else if (v == ptz_rotate_right) {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_RIGHTSTOP, step, 0);
                }
                else if (v == ptz_rotate_down) {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_DOWNSTOP, step, 0);
                }
                else if (v == ptz_zoom_in) {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_ZOOMADDSTOP, step, 0);
                }
                else if (v == ptz_zoom_out) {
                    connection.ptzControl(M7PtzCtrlInfo.PTZ_ZOOMSUBSTOP, step, 0);
                }
                else {
                    v.performClick();
                }
            }

            // Returning false leaves the event unconsumed, so the view's own press handling still
            // runs.
            return false;
        }
    };

    /**
     * Receives the index chosen in the preset dialog as msg.what and applies it only when it is
     * inside the preset list, so a stray value leaves the selection unchanged.
     */
    private final Handler handler_ptz_preset = new WeakHandler<M7CameraView>(this) {
        @Override
        public void handleMessage(Message msg) {
            if (_isQuiting)
                return;
            if (msg.what >= 0 && msg.what < getOwner().ptz_preset_no.length) {
                ptz_preset_current = msg.what;
                ptz_preset_dropdownlist.setText(getOwner().ptz_preset_no[ptz_preset_current]);
            }
        }
    };

    /**
     * Runs at most once: the UI work and flags are set on the calling thread, then a worker stops
     * the connection, waits for the connect, autoplay and stop threads in that order, cleans up
     * and, when finish is true, closes the activity.
     */
    private void quit(boolean finish) {
        if (_isQuiting)
            return;
        M7Common.M7Debug(TAG, "quit...");
        mPanZoomListerner.Reset();
        _status_text = M7Common.readString(R.string.status_disconnecting);
        _msg_text = M7Common.readString(R.string.status_disconnecting);
        _handler_update_status.post(runnableUpdateStatus);
        // _isQuiting is set before the worker starts so every handler, callback and loop sees it
        // at once; _isStopAutoplay lets the autoplay loop leave its wait within about 100 ms.
        _isQuiting = true;
        _isStopAutoplay = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                M7Common.M7Debug(TAG, "doing quit...");
                // connection.quit comes before the joins so that workers blocked in login or video
                // calls can return; cleanup runs only after all three have ended.
                connection.quit();
                if (_thrd_connect_cameras != null && _thrd_connect_cameras.isAlive()) {
                    try {
                        _thrd_connect_cameras.join();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                _thrd_connect_cameras = null;

                if (_thrd_autoplay_cameras != null && _thrd_autoplay_cameras.isAlive()) {
                    try {
                        _thrd_autoplay_cameras.join();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                _thrd_autoplay_cameras = null;

                if (_thrd_stop_cameras != null && _thrd_stop_cameras.isAlive()) {
                    try {
                        _thrd_stop_cameras.join();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                _thrd_stop_cameras = null;

                M7Common.M7Debug(TAG, "quit connection.cleanup()...");
                connection.cleanup();
                M7Common.M7Debug(TAG, "quit connection.cleanup() finish");
                if (finish) {
                    M7Common.M7Debug(TAG, "finish...");
                    M7CameraView.this.finish();
                }
            }
        }).start();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            M7Common.M7Debug(TAG, "back keydown...");
            // The back key goes through the back button, so it shares the _isQuiting guard and the
            // quit(true) path.
            btnHeadBack.performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        M7Common.M7Debug(TAG, "onDestroy...");
        // Without a camera onCreate registered and built nothing, so there is nothing to undo.
        if (camera != null) {
            eventReceiver.unregisterReceiver(this);
            quit(false);
        }
        super.onDestroy();
        M7Common.M7Debug(TAG, "onDestroy finish");
    }

    @Override
    protected void onPause() {
        M7Common.M7Debug(TAG, "onPause");
        // Keeping the screen on is tied to visibility: cleared here and set again in onResume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        videoView.setKeepScreenOn(false);

        super.onPause();
    }

    @Override
    protected void onResume() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        videoView.setKeepScreenOn(true);

        super.onResume();
    }

    /**
     * Copies the two shared text fields into their views; run through _handler_update_status so
     * workers can change text without touching views.
     */
    Runnable runnableUpdateStatus = new Runnable() {
        @Override
        public void run() {
            camera_view_status.setText(_status_text);
            videoViewMsg.setText(_msg_text);
        }
    };

    /**
     * Shows the button for the current state: audio_off while audio is off, talk_on while the mic
     * is on, and stop instead of play while playing or connecting.
     */
    Runnable runnableUpdateToolbar = new Runnable() {
        @Override
        public void run() {

            if (camera.getAudio() == 0) {
                M7Common.M7Debug(TAG, "update button, audio is off");
                main_footbar_audio_on.setVisibility(View.GONE);
                main_footbar_audio_off.setVisibility(View.VISIBLE);
            }
            else {
                M7Common.M7Debug(TAG, "update button, audio is on");
                main_footbar_audio_on.setVisibility(View.VISIBLE);
                main_footbar_audio_off.setVisibility(View.GONE);
            }

            if (connection.isMicOn()) {
                M7Common.M7Debug(TAG, "update button, mic is on");
                main_footbar_talk_on.setVisibility(View.VISIBLE);
                main_footbar_talk_off.setVisibility(View.GONE);
            }
            else {
                M7Common.M7Debug(TAG, "update button, mic is off");
                main_footbar_talk_on.setVisibility(View.GONE);
                main_footbar_talk_off.setVisibility(View.VISIBLE);
            }

            if (connection.isPlaying() || _isConnecting) {
                main_footbar_play.setVisibility(View.GONE);
                main_footbar_stop.setVisibility(View.VISIBLE);
            }
            else {
                main_footbar_play.setVisibility(View.VISIBLE);
                main_footbar_stop.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Brings the overlay message back over the video area; posted from the autoplay thread when it
     * starts reconnecting.
     */
    Runnable runnableHideVideo = new Runnable() {
        @Override
        public void run() {
            videoViewMsg.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Stops playback on a worker: sets the flags that make connect and autoplay wind down, waits
     * for both threads, then stops video and logs out through cameraConnect(true), which clears
     * _isDisconnecting.
     */
    Runnable stopCameraHandle = new Runnable() {
        @Override
        public void run() {
            if (_isDisconnecting || _isQuiting)
                return;
            _isStopAutoplay = true;
            _isDisconnecting = true;
            if (_thrd_connect_cameras != null && _thrd_connect_cameras.isAlive()) {
                try {
                    _thrd_connect_cameras.join();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            _thrd_connect_cameras = null;

            if (_thrd_autoplay_cameras != null && _thrd_autoplay_cameras.isAlive()) {
                try {
                    _thrd_autoplay_cameras.join();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            _thrd_autoplay_cameras = null;
            // Cleared again after the joins so a later play can start a fresh autoplay thread.
            _isStopAutoplay = false;

            if (_thrd_autoplay_cameras == null && _thrd_connect_cameras == null) {
                cameraConnect(true);
                setToolbar();
            }
            _thrd_stop_cameras = null;
            if (!_isQuiting) {
                // The status is reset to not connected only when no quit began during the stop, so
                // the disconnecting text from quit stays visible.
                _status_text = M7Common.readString(R.string.status_not_connected);
                _msg_text = "";
                _handler_update_status.post(runnableUpdateStatus);
            }
        }
    };

    /**
     * Runs on _thrd_connect_cameras: enables auto play, logs in and starts video unless a stop or
     * quit began during login, then starts the autoplay watcher.
     */
    Runnable connectCameraHandle = new Runnable() {
        @Override
        public void run() {
            connection.setAutoPlay(true);
            M7Common.M7Debug(TAG, "connectCameraHandle login start");
            if (connection.loginCamera()) {
                M7Common.M7Debug(TAG, "connectCameraHandle login ok");
                if (!_isDisconnecting && !_isQuiting) {
                    M7Common.M7Debug(TAG, "connectCameraHandle start video");
                    connection.startVideo();
                }
            }
            M7Common.M7Debug(TAG, "connectCameraHandle login end");
            // The field is cleared before startAutoplay, so cameraConnect sees no connect in
            // progress once the watcher runs; _isConnecting is cleared last so the toolbar keeps
            // stop visible until then.
            _thrd_connect_cameras = null;
            if (!_isDisconnecting && !_isQuiting && !_isStopAutoplay) {
                M7Common.M7Debug(TAG, "startAutoplay");
                startAutoplay();
            }
            _isConnecting = false;
            setToolbar();
        }
    };

    /**
     * Watches the connection until _isStopAutoplay is set. Each round waits about 10 seconds, then
     * either reconnects from scratch, restarts only the video, or does nothing when both tests
     * pass.
     */
    Runnable autoPlayCameraHandle = new Runnable() {
        @Override
        public void run() {
            try {
                while (!_isStopAutoplay) {
                    // 100 sleeps of 100 ms give the 10-second wait while letting a stop request
                    // end the wait within about 100 ms; leaving the wait still runs the checks
                    // below once before the while test ends the loop.
                    for (int i = 0; i < 100; i++) {
                        if (_isStopAutoplay) {
                            M7Common.M7Debug(TAG, "autoplay thread cancelled");
                            break;
                        }
                        Thread.sleep(100);
                    }
                    // When the connection reports auto play off, the round does nothing and the
                    // next wait begins.
                    if (!connection.autoPlay())
                        continue;
                    // 不在线
                    if (!connection.testCameraConnection() || !connection.testCameraPlaying()) {
                        if (_isDisconnecting || _isQuiting)
                            break;
                        // Reconnect path: the toolbar shows connecting and the overlay returns,
                        // then stop video, logout and login run in turn, with a stop or quit check
                        // after each blocking call so teardown is not held up.
                        _isConnecting = true;
                        setToolbar();
                        hideVideo();
                        M7Common.M7Debug(TAG, "autoplay camera stop video1.");
                        connection.stopVideo();

                        if (_isDisconnecting || _isQuiting) {
                            _isConnecting = false;
                            break;
                        }
                        M7Common.M7Debug(TAG, "autoplay camera logout1.");
                        connection.logoutCamera();

                        if (_isDisconnecting || _isQuiting) {
                            _isConnecting = false;
                            break;
                        }

                        // After a successful login _isConnecting stays true; the next check
                        // normally finds a connection without playing video and restarts the
                        // stream.
                        if (connection.loginCamera()) {
                            M7Common.M7Debug(TAG, "autoplay camera login ok.");
                        }
                        else {
                            M7Common.M7Debug(TAG, "autoplay camera login failed.");

                            if (_isDisconnecting || _isQuiting) {
                                M7Common.M7Debug(TAG, "autoplay camera login failed quit.");
                                _isConnecting = false;
                                break;
                            }

                            M7Common.M7Debug(TAG, "autoplay camera login failed.");
                            if (connection.isPlaying()) {
                                connection.stopVideo();
                            }
                            _isConnecting = false;
                            setToolbar();
                        }
                    }
                    // 测试回连摄像头出错
                    if (connection.testCameraConnection() && !connection.testCameraPlaying()) {

                        // Connected but not playing: the video is restarted without a new login,
                        // and a failed start logs out so the next round takes the reconnect path.
                        M7Common.M7Debug(TAG, "autoplay camera test playing err.");
                        if (connection.isPlaying()) {
                            M7Common.M7Debug(TAG, "autoplay camera test playing err stop.");
                            connection.stopVideo();
                        }

                        M7Common.M7Debug(TAG, "autoplay camera start video.");
                        if (_isDisconnecting || _isQuiting) {
                            M7Common.M7Debug(TAG, "autoplay camera test playing err quit.");
                            _isConnecting = false;
                            break;
                        }

                        if (!connection.startVideo()) {
                            M7Common.M7Debug(TAG, "autoplay camera start video failed.");
                            connection.logoutCamera();
                        }
                        _isConnecting = false;
                        setToolbar();
                        continue;
                    }
                    // 测试回连摄像头在线
                    if (connection.testCameraConnection() && connection.testCameraPlaying()) {
                        // Both tests pass, so nothing needs doing beyond leaving early when a stop
                        // or quit began.
                        M7Common.M7Debug(TAG, "autoplay camera ok.");
                        if (_isDisconnecting || _isQuiting) {
                            M7Common.M7Debug(TAG, "autoplay camera ok quit.");
                            break;
                        }
                    }
                }
            }
            catch (Exception e) {
            }
            // Any exception, including an interrupt during sleep, ends the loop; the field is
            // cleared either way so startAutoplay can create a new thread later.
            _thrd_autoplay_cameras = null;
        }
    };

    // stop == true tears the connection down, otherwise a connect thread is started
    private void cameraConnect(boolean stop) {
        // With stop false the connect is skipped while video plays or a connect thread exists;
        // that makes repeated onStart calls and play taps start at most one connect thread.
        boolean _try_stop_camera = stop, _try_connect_camera = !stop;
        if (!stop) {
            if (connection.isPlaying() || _thrd_connect_cameras != null) {
                _try_stop_camera = false;
                _try_connect_camera = false;
            }
        }
        if (_try_stop_camera) {
            M7Common.M7Debug(TAG, "cameraConnect stop...");
            // Auto play is turned off first, so the watcher does not react to the video stop and
            // logout that follow.
            connection.setAutoPlay(false);
            connection.stopVideo();
            connection.logoutCamera();
            _isDisconnecting = false;
        }

        if (_try_connect_camera) {
            connection.setCamera(camera, 0);
            M7Common.M7Debug(TAG, "cameraConnect start..." + camera.getIp() + "-" + camera.getP2pip());
            _thrd_connect_cameras = new Thread(connectCameraHandle);
            _thrd_connect_cameras.start();
        }

    }

    /**
     * Not started during a stop, quit or autoplay cancel, so a connect that finishes late does not
     * start a watcher the teardown would miss.
     */
    private void startAutoplay() {
        if (!_isDisconnecting && !_isQuiting && !_isStopAutoplay) {
            _thrd_autoplay_cameras = new Thread(autoPlayCameraHandle);
            _thrd_autoplay_cameras.start();
        }
    }

    /**
     * Message code for a pending resize, sent by onNewVideoLayout.
     */
    private static final int SURFACE_SIZE = 3;
    /**
     * Created at construction on the main thread, so resize messages sent from libVLC callbacks
     * are handled on the UI thread.
     */
    private final Handler mHandler = new VideoPlayerHandler(this);

    /**
     * Holds the activity through WeakHandler, so a queued message cannot keep a destroyed activity
     * alive; messages are dropped when the owner is gone, quitting or finishing.
     */
    private static class VideoPlayerHandler extends WeakHandler<M7CameraView> {
        public VideoPlayerHandler(M7CameraView owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            M7CameraView activity = getOwner();
            if (activity == null)
                return;

            if (activity._isQuiting)
                return;

            if (activity.isFinishing())
                return;

            switch (msg.what) {
            case SURFACE_SIZE:
                activity.changeSurfaceSize();
                break;
            case SURFACE_ZOOM:
                M7Common.M7Debug(TAG, "zoom is: " + msg.obj);
                activity.changeSurfaceZoom(Float.parseFloat(msg.obj.toString()));
                break;
            case SURFACE_DRAG:
                activity.changeSurfacePos(msg.arg1, msg.arg2);
                break;
            }
        }
    }

    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        M7Common.M7Debug(TAG, "video size:" + width + "x" + height + ", visible size: " + visibleWidth + "x" + visibleHeight + ", sar size: " + sarNum + "x"
            + sarDen);
        // A zero width or height carries no usable layout and is ignored; the previous size stays
        // in effect.
        if (width * height == 0)
            return;

        PanAndZoomListener zoomPanListener = mPanZoomListerner;
        if (zoomPanListener != null)
            zoomPanListener.SetVisibleSize(visibleWidth, visibleHeight);

        mVideoHeight = height;
        mVideoWidth = width;
        mVideoVisibleHeight = visibleHeight;
        mVideoVisibleWidth = visibleWidth;
        mSarNum = sarNum;
        mSarDen = sarDen;
        // The sizes are stored first and the resize is only queued, so changeSurfaceSize runs
        // later on the UI thread with these values.
        Message msg = mHandler.obtainMessage(SURFACE_SIZE);
        mHandler.sendMessage(msg);
    }

    /**
     * Fallback when no layout callback has given a size yet: reads the current video track from
     * the player and keeps its size only when the track has a positive aspect ratio.
     */
    private void setVideoSize() {
        if (mVideoWidth * mVideoHeight == 0) {
            if (connection.getVlcPlayer() == null)
                return;

            Media.VideoTrack videoTrackInfo = connection.getVlcPlayer().getCurrentVideoTrack();
            if (videoTrackInfo != null && videoTrackInfo.sarNum > 0 && videoTrackInfo.sarDen > 0) {
                mVideoWidth = videoTrackInfo.width;
                mVideoHeight = videoTrackInfo.height;
                mSarNum = videoTrackInfo.sarNum;
                mSarDen = videoTrackInfo.sarDen;
                // Both visible sizes are scaled by the sample aspect ratio with integer division;
                // for example 720x576 at 16:15 gives 768 and 614.
                mVideoVisibleWidth = mVideoWidth * mSarNum / mSarDen;
                mVideoVisibleHeight = mVideoHeight * mSarNum / mSarDen;

                PanAndZoomListener zoomPanListener = mPanZoomListerner;
                if (zoomPanListener != null)
                    zoomPanListener.SetVisibleSize(mVideoVisibleWidth, mVideoVisibleHeight);
            }
        }
    }

    private void changeSurfacePos(int x, int y) {
    }

    private void changeSurfaceZoom(float zoom) {
    }

    /**
     * Sizes the SurfaceView for the surface area passed in and the video's display aspect, after
     * trying to fill in the video size if it is still unknown.
     */
    private void changeSurfaceSize(int surfWidth, int surfHeight) {
        if (_isQuiting || isFinishing())
            return;

        setVideoSize();

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Width and height are swapped when they disagree with the orientation, which covers
        // reading a frame size before the layout has followed a rotation.
        if ((surfWidth > surfHeight && isPortrait) || (surfWidth < surfHeight && !isPortrait)) {
            int tmp = surfHeight;
            surfHeight = surfWidth;
            surfWidth = tmp;
        }

        if (surfWidth * surfHeight == 0 || mVideoWidth * mVideoHeight == 0) {
            M7Common.M7Debug(TAG, String.format("Invalid surface size %d-%d, %d-%d", surfWidth, surfHeight, mVideoWidth, mVideoHeight));
            return;
        }

        double device_video_par = 0;
        // Display aspect of the video: the visible ratio, scaled by the sample aspect ratio when
        // it is not 1; for example 720x576 at 16:15 gives 1.25 times 1.067, about 1.333.
        if ((double) mSarNum / mSarDen == 1.0) {
            device_video_par = mVideoVisibleWidth / (double) mVideoVisibleHeight;
        }
        else {
            device_video_par = mVideoVisibleWidth * ((double) mSarNum / mSarDen) / mVideoVisibleHeight;
        }

        int w = surfWidth;
        int h = surfHeight;
        double device_par = w / (double) h;
        // Letterboxing: when the surface is narrower than the video the height shrinks, otherwise
        // the width. For example a 1920x1200 surface (1.6) with 16:9 video gives h = 1920 / 1.778
        // = 1080.
        switch (mCurrentSize) {
        case SURFACE_BEST_FIT:
            if (device_par < device_video_par) {
                h = (int) (w / device_video_par);
            }
            else {
                w = (int) (h * device_video_par);
            }
            break;
        case SURFACE_FIT_SCREEN:
        case SURFACE_FILL:
            break;
        case SURFACE_16_9:
            device_video_par = 16.0 / 9.0;
            if (device_par < device_video_par) {
                h = (int) (w / device_video_par);
            }
            else {
                w = (int) (h * device_video_par);
            }
            break;
        case SURFACE_4_3:
            device_video_par = 4.0 / 3.0;
            if (device_par < device_video_par) {
                h = (int) (w / device_video_par);
            }
            else {
                w = (int) (h * device_video_par);
            }
            break;
        // Original size ignores the surface: the visible height, and the visible width scaled by
        // the sample aspect ratio.
        case SURFACE_ORIGINAL:
            h = mVideoVisibleHeight;
            w = (int) (mVideoVisibleWidth * ((double) mSarNum / mSarDen));
            break;
        }

        // The buffer keeps the decoded video size while the layout params take the fitted size, so
        // scaling to the screen happens when the surface is displayed.
        videoViewHolder.setFixedSize(mVideoWidth, mVideoHeight);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) videoView.getLayoutParams();
        lp.width = w;
        lp.height = h;
        videoView.setLayoutParams(lp);
        M7Common.M7Debug(TAG,
            "videoView frame is " + lp.leftMargin + "x" + lp.topMargin + " - " + lp.width + "x" + lp.height);
        videoView.invalidate();
    }

    /**
     * In portrait the video frame's own size is the target; in landscape the whole decor view is
     * used, because the video fills the screen there.
     */
    private void changeSurfaceSize() {
        if (_isQuiting || isFinishing())
            return;

        int surfWidth = 0, surfHeight = 0;
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isPortrait) {
            surfWidth = videoViewFrame.getWidth();
            surfHeight = videoViewFrame.getHeight();
        }
        else {
            surfWidth = getWindow().getDecorView().getWidth();
            surfHeight = getWindow().getDecorView().getHeight();
        }
        M7Common.M7Debug(TAG, "videoViewFrame size is " + surfWidth + "x" + surfHeight);
        changeSurfaceSize(surfWidth, surfHeight);
    }

    /**
     * Landscape switches to full screen, hides the bars and the PTZ panels and resumes pan and
     * zoom, leaving camera_view_ptz_pannel_show as it was; portrait restores the bars and reopens
     * the panel when that flag is set.
     */
    private void ChangeOrientation(int new_orientation) {
        if (_isQuiting || isFinishing())
            return;

        android.view.WindowManager.LayoutParams attrs = getWindow().getAttributes();
        boolean isLandscape = new_orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            camera_view_header.setVisibility(View.GONE);
            camera_view_footer.setVisibility(View.GONE);
            camera_view_subtitle.setVisibility(View.GONE);

            if (camera_view_ptz_pannel != null)
                camera_view_ptz_pannel.setVisibility(View.GONE);

            if (camera_view_ptz_pannel_hx != null)
                camera_view_ptz_pannel_hx.setVisibility(View.GONE);

            mPanZoomListerner.SetPaused(false);
        }
        else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            camera_view_header.setVisibility(View.VISIBLE);
            camera_view_header_lan.setVisibility(View.GONE);
            camera_view_footer.setVisibility(View.VISIBLE);
            camera_view_subtitle.setVisibility(View.VISIBLE);

            if (camera_view_ptz_pannel_show) {
                if (camera_view_ptz_pannel != null)
                    camera_view_ptz_pannel.setVisibility(View.VISIBLE);

                if (camera_view_ptz_pannel_hx != null)
                    camera_view_ptz_pannel_hx.setVisibility(View.VISIBLE);

                mPanZoomListerner.Reset();
                mPanZoomListerner.SetPaused(true);
            }
            else {
                mPanZoomListerner.SetPaused(false);
            }
        }

    }

    /**
     * When this activity handles a rotation itself, the layout flags are applied first so that
     * changeSurfaceSize measures the new frame and window.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ChangeOrientation(newConfig.orientation);
        changeSurfaceSize();
    }

    /**
     * Reload events with a camera stop any running or pending stream by clicking the visible stop
     * button, then take a copy of the new camera and refresh its name and address; reconnecting is
     * left to a later play or onStart.
     */
    private M7Event.M7EventListener eventListener = new M7Event.M7EventListener() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (_isQuiting)
                return;
            if (isFinishing())
                return;

            M7Event.EventType type = (M7Event.EventType) intent.getSerializableExtra("eventType");
            M7Common.M7Debug(TAG, "event received ... " + type.name());

            if (type == M7Event.EventType.reload) {
                M7CameraInfo newCamera = (M7CameraInfo) intent.getSerializableExtra("camera");
                if (newCamera != null) {
                    if (main_footbar_stop.getVisibility() == View.VISIBLE)
                        main_footbar_stop.performClick();
                    camera = newCamera.copy();
                    camera_view_name.setText(camera.getName());
                    String ip = camera.getIp();

                    if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && ip.length() == 16) {
                        ip = ip.substring(0, 12) + "-" + ip.substring(12);
                    }
                    camera_view_ip.setText(ip);
                }
            }
        }
    };
}
