/*
 * Plays a video recording from a camera's SD card in a SurfaceView, with play, pause, stop, mute
 * and seek controls. The camera and file arrive as serialized intent extras, and onStart presses
 * the play button. That builds an HTTP URL and, after a short delay, hands it to
 * M7CameraConnection.playRecord. The connection's listener sends back status text, playback time
 * and length, which drive the message label, time label and seek bar. VLC layout callbacks post
 * SURFACE_SIZE to mHandler, which fits the SurfaceView to the frame. The isPlaying, isPaused and
 * isMute flags are shared by the buttons, these callbacks and the lifecycle methods.
 */
package com.ralvazo.m7.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.common.M7CameraConnection;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.StringUtils;
import com.ralvazo.m7.common.WeakHandler;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.data.M7SDCardFileInfo;

import java.util.Locale;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;

import static com.ralvazo.m7.common.M7Common.M7Debug;

/**
 * Activity that owns one M7CameraConnection for its lifetime and receives VLC video layout changes
 * so it can resize the video surface.
 */
public class M7PreviewRecord extends BaseActivity implements IVLCVout.OnNewVideoLayoutListener {

    private final static String TAG = "M7/M7PreviewRecord";

    /**
     * Display modes for changeSurfaceSize, compared against mCurrentSize.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_SCREEN = 1;
    private static final int SURFACE_FILL = 2;
    private static final int SURFACE_16_9 = 3;
    private static final int SURFACE_4_3 = 4;
    private static final int SURFACE_ORIGINAL = 5;
    /**
     * Selects the display mode; this class only ever sets it to 0, so the best-fit branch is the
     * one taken.
     */
    private int mCurrentSize = 0;
    /**
     * Message codes for msg.what in VideoPlayerHandler; they are a separate set from the display
     * modes even where the numbers overlap.
     */
    private static final int SURFACE_SIZE = 3;
    public static final int SURFACE_ZOOM = 4;
    public static final int SURFACE_DRAG = 5;

    /**
     * isPlaying means playRecord reported success and no stop, error or end has happened since;
     * isPaused only has meaning while isPlaying is true.
     */
    boolean isMute;
    boolean isPlaying;
    boolean isPaused;
    boolean isDraggingSlider;
    private M7CameraInfo camera;
    private M7SDCardFileInfo file;
    String file_name;
    M7CameraConnection connection;
    /**
     * Both hold "mm:ss" text from getTime and are shown together as "current/total".
     */
    String record_total_time;
    String record_current_time;

    SurfaceView videoView;
    SurfaceHolder videoViewHolder;
    FrameLayout videoViewFrame;
    TextView videoViewMsg;
    private ImageButton footbar_play,footbar_pause,footbar_stop,footbar_mute_on,footbar_mute_off;
    private SeekBar sldTimeline;
    private TextView lblTime;
    private ImageButton btnHeadBack;
    private ImageButton btnHeadBackLan;
    private LinearLayout footer;
    private RelativeLayout header;
    private RelativeLayout header_lan;

    /**
     * Created during construction on the UI thread, so runnableUpdateStatus posted here writes the
     * TextView on that thread.
     */
    private Handler _handler_update_status = new Handler();
    private String _msg_text;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_record);
        isMute = false;
        isPlaying = false;
        isPaused = false;
        isDraggingSlider = false;
        // Both extras must be present; if either is null, the else branch leaves the screen
        // through gotoTop.
        camera = (M7CameraInfo)getIntent().getExtras().getSerializable("camera");
        file = (M7SDCardFileInfo)getIntent().getExtras().getSerializable("file");

        if(camera != null && file != null) {

            //bind control
            header = (RelativeLayout)findViewById(R.id.preview_record_header);
            header_lan = (RelativeLayout)findViewById(R.id.preview_record_header_lan);
            footer = (LinearLayout) findViewById(R.id.preview_record_footbar);

            //portrait head
            btnHeadBack = (ImageButton) findViewById(R.id.main_head_back);
            // The hardware back key also ends up here through onKeyDown, so pan/zoom is reset and
            // the stream is closed before finishing.
            btnHeadBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPanZoomListerner.Reset();
                    M7Debug(TAG, "back start...");
                    if (connection != null) {
                        M7Debug(TAG, "cleanup start...");
                        connection.cleanup();
                        M7Debug(TAG, "cleanup end...");
                    }
                    M7Debug(TAG, "back end...");
                    M7PreviewRecord.this.finish();
                }
            });

            //landscape head
            btnHeadBackLan = (ImageButton) findViewById(R.id.main_head_back_lan);
            // Same shutdown as the portrait back button, except the pan/zoom state is not reset.
            btnHeadBackLan.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    M7Debug(TAG, "back start...");
                    if (connection != null) {
                        M7Debug(TAG, "cleanup start...");
                        connection.cleanup();
                        M7Debug(TAG, "cleanup end...");
                    }
                    M7Debug(TAG, "back end...");
                    M7PreviewRecord.this.finish();
                }
            });

            //bind control
            footbar_play = (ImageButton) findViewById(R.id.preview_record_play);
            footbar_pause = (ImageButton) findViewById(R.id.preview_record_pause);
            footbar_stop = (ImageButton) findViewById(R.id.preview_record_stop);
            footbar_mute_on = (ImageButton) findViewById(R.id.preview_record_mute_on);
            footbar_mute_off = (ImageButton) findViewById(R.id.preview_record_mute_off);
            // mute_on is the button shown while muted, and clicking it unmutes; exactly one of the
            // pair is visible.
            footbar_mute_on.setVisibility(isMute ? View.VISIBLE : View.GONE);
            footbar_mute_off.setVisibility(isMute ? View.GONE : View.VISIBLE);
            sldTimeline = (SeekBar) findViewById(R.id.preview_record_timeline);
            // Until a recording is playing, only play is offered, and seeking stays disabled until
            // lengthChanged reports a length.
            footbar_pause.setVisibility(View.GONE);
            sldTimeline.setEnabled(false);
            lblTime = (TextView) findViewById(R.id.preview_record_time);
            // Either resumes a paused stream or starts a new one; onStart calls this to begin
            // playback automatically.
            footbar_play.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resume reuses the open stream without rebuilding the URL.
                    if (isPlaying && isPaused) {
                        connection.resumeVideo();
                        videoView.setVisibility(View.VISIBLE);
                        // Seeking is allowed for every model except M7_TYPE_NB_P2P, which
                        // qualifies only when the connection reports isUseIPForP2P.
                        if (camera.getModel() != M7CameraInfo.M7_TYPE_NB_P2P || connection.isUseIPForP2P()) {
                            sldTimeline.setEnabled(true);
                        }
                        isPaused = false;
                        if (isPlaying) {
                            footbar_play.setVisibility(View.GONE);
                            footbar_pause.setVisibility(View.VISIBLE);
                            footbar_stop.setEnabled(true);
                        } else {
                            footbar_play.setVisibility(View.VISIBLE);
                            footbar_pause.setVisibility(View.GONE);
                            footbar_stop.setEnabled(false);
                        }
                    } else {

                        // Reset so the time label reads "00:00" until the connection reports time
                        // and length.
                        record_total_time = "00:00";
                        record_current_time = "00:00";
                        // NB_P2P recordings are fetched from the loopback address with no port.
                        // Other models use the camera's port, plus either the P2P IP or the plain
                        // IP, chosen by isUseIPForP2P.
                        if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
                            file_name = String.format(Locale.US, "http://%s:%s@127.0.0.1%s", camera.getUid() , camera.getPwd() , file.getFilePath());
                        } else {
                            file_name = String.format(Locale.US, "http://%s:%s@%s:%d%s", camera.getUid() , camera.getPwd(), connection.isUseIPForP2P() ? camera.getP2pip() : camera.getIp(), camera.getPort(), file.getFilePath());
                        }
                        // the full url carries the camera credentials, so only the path is logged
                        M7Debug(TAG, "playRecord file: " +  file.getFilePath());

                        // The "playing" message is shown over the video until the vout callback
                        // hides it.
                        videoViewMsg.setVisibility(View.VISIBLE);
                        _msg_text = M7Common.readString(R.string.video_record_playing);
                        _handler_update_status.post(runnableUpdateStatus);
                        Handler handler = new Handler();
                        // The 50 ms post lets the status text update run before playRecord is
                        // called.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // isPlaying becomes true only when playRecord returns true; on
                                // failure play stays visible so the user can retry. The second
                                // argument turns audio on unless muted.
                                if (connection.playRecord(file_name, !isMute))
                                    isPlaying = true;
                                isPaused = false;
                                if (isPlaying) {
                                    footbar_play.setVisibility(View.GONE);
                                    footbar_pause.setVisibility(View.VISIBLE);
                                    footbar_stop.setEnabled(true);
                                } else {
                                    footbar_play.setVisibility(View.VISIBLE);
                                    footbar_pause.setVisibility(View.GONE);
                                    footbar_stop.setEnabled(false);
                                }
                            }
                        }, 50);
                    }
                }
            });
            // onPause also clicks this, so leaving the screen pauses playback; returning does not
            // resume it automatically.
            footbar_pause.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The guard stops pauseVideo from being called twice or without a stream; the
                    // button swap below happens in every case.
                    if (isPlaying && !isPaused) {
                        isPaused = true;
                        connection.pauseVideo();
                    }
                    footbar_play.setVisibility(View.VISIBLE);
                    footbar_pause.setVisibility(View.GONE);
                    sldTimeline.setEnabled(false);
                }
            });
            // Tears down the stream rather than pausing it, so the next play click builds the URL
            // and connects again.
            footbar_stop.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    connection.cleanup();
                    isPlaying = false;
                    isPaused = false;
                    footbar_play.setVisibility(View.VISIBLE);
                    footbar_pause.setVisibility(View.GONE);
                    footbar_stop.setEnabled(false);
                    sldTimeline.setProgress(0);
                    sldTimeline.setEnabled(false);
                    lblTime.setText(String.format("00:00/%s", "00:00"));
                    videoViewMsg.setVisibility(View.GONE);
                    M7Debug(TAG, "camstop...");
                }
            });
            // Applies the change immediately only while playing; otherwise the next playRecord
            // picks it up through !isMute.
            footbar_mute_on.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    isMute = false;
                    footbar_mute_on.setVisibility(View.GONE);
                    footbar_mute_off.setVisibility(View.VISIBLE);
                    if (isPlaying) connection.setAudio(!isMute);
                }
            });
            // Mutes; mirrors the handler above.
            footbar_mute_off.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    isMute = true;
                    footbar_mute_on.setVisibility(View.VISIBLE);
                    footbar_mute_off.setVisibility(View.GONE);
                    if (isPlaying) connection.setAudio(!isMute);
                }
            });
            // The bar's max is the recording length and its progress the current time, both as
            // reported by the connection's callbacks.
            sldTimeline.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // While this flag is set, timeChanged leaves the thumb alone so it does not
                    // jump back under the user's finger.
                    isDraggingSlider = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The seek target is a fraction of the whole recording. For example, progress
                    // 30000 with max 120000 seeks to 0.25.
                    if(isPlaying) {
                        M7Debug("M7/M7PreviewRecord", "seek to " + ((float) seekBar.getProgress() / seekBar.getMax()));
                        connection.playRecordPositionPercent((float) seekBar.getProgress() / seekBar.getMax());
                    }
                    isDraggingSlider = false;
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                }
            });
            // Bound after the click listeners that use it; those run only once clicked, by which
            // point this assignment has happened.
            videoViewMsg = (TextView) findViewById(R.id.camera_view_video_msg);
            videoView = (SurfaceView) findViewById(R.id.camera_view_video);
            videoView.setVisibility(View.VISIBLE);
            //setupSurfaceHolder
            M7Debug(TAG, "setup surface holder");
            videoViewHolder = videoView.getHolder();
            // Requests a 32-bit RGB surface with no alpha for the video output.
            videoViewHolder.setFormat(PixelFormat.RGBX_8888);
            videoViewFrame = (FrameLayout) findViewById(R.id.camera_view_video_frame);
            // Pan and zoom gestures act on videoView inside videoViewFrame; a single tap toggles
            // the controls instead.
            mPanZoomListerner = new PanAndZoomListener(videoViewFrame, videoView, 0, new PanAndZoomListener.PanAndZoomListenerCallback() {
                @Override
                public void click() {
                    // In landscape the landscape header and footer appear and disappear together;
                    // in portrait only the footer is toggled and the portrait header stays.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if(header_lan.getVisibility() == View.VISIBLE) {
                            header_lan.setVisibility(View.GONE);
                            footer.setVisibility(View.GONE);
                        } else {
                            header_lan.setVisibility(View.VISIBLE);
                            footer.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(footer.getVisibility() == View.VISIBLE) {
                            footer.setVisibility(View.GONE);
                        } else {
                            footer.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void sizeChanged() {
                }
            });
            // Touches are taken on the frame, not the SurfaceView, so gestures work across the
            // whole frame.
            videoViewFrame.setOnTouchListener(mPanZoomListerner);
            // The connection is set up before onStart's play click, which depends on it.
            connection = new M7CameraConnection(this);
            //私有变量初始化
            connection.setCamera(camera, 0);
            connection.setGetP2PRtspUrl(false);
            // Playback here starts through the play button's playRecord call.
            connection.setAutoPlay(false);
            // The activity is passed along with the holder; it implements
            // IVLCVout.OnNewVideoLayoutListener, whose onNewVideoLayout drives surface sizing.
            connection.setVlcSurfaceHolder(videoViewHolder, this);
            // Volume keys adjust the music stream while this screen is in front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            connection.setListener(new M7CameraConnection.M7CameraConnectionListener() {
                // Created on the UI thread in onCreate; callbacks that post through it run their
                // view work on that thread.
                private Handler hRun = new Handler();

                @Override
                public void statusChanged(final String type, final String msg, boolean updateLabel) {
                    M7Debug(TAG, "status start: [" + type + "] [" + msg + "]");
                    // An empty message replaces the text only when updateLabel is set; otherwise
                    // the previous message stays.
                    if (updateLabel || !StringUtils.isEmpty(msg)) _msg_text = msg;
                    hRun.post(new Runnable() {
                        @Override
                        public void run() {
                            // Updates are dropped once the activity is finishing, so no views are
                            // touched during teardown.
                            if(isFinishing()) return;
                            M7Debug(TAG, "status start...");
                            _handler_update_status.post(runnableUpdateStatus);
                            M7Debug(TAG, "status end");
                        }
                    });
                }

                @Override
                public void vout() {
                    // The first video output hides the status message and shows the surface.
                    hRun.post(new Runnable() {
                        @Override
                        public void run() {
                            if(isFinishing()) return;
                            M7Debug(TAG, "vout start");
                            videoView.setVisibility(View.VISIBLE);
                            videoViewMsg.setVisibility(View.GONE);
                            M7Debug(TAG, "vout end");
                        }
                    });
                }

                @Override
                public void stopped() {
                    // Shows the status label again so the last status text is visible when the
                    // stream stops.
                    hRun.post(new Runnable() {
                        @Override
                        public void run() {
                            if(isFinishing()) return;
                            M7Debug(TAG, "stopped start");
                            videoViewMsg.setVisibility(View.VISIBLE);
                            M7Debug(TAG, "stopped end");
                        }
                    });
                }

                @Override
                public void error() {
                    // After a 500 ms delay, doFinish(true) closes the stream and shows the
                    // playback error text; the activity stays open.
                    if(isFinishing()) return;
                    hRun.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doFinish(true);
                        }
                    }, 500);
                }

                @Override
                public void ended() {
                    // End of the recording resets the controls without an error message, leaving
                    // the screen ready for another play.
                    if(isFinishing()) return;
                    hRun.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            M7Debug(TAG, "ended dofinish start...");
                            doFinish(false);
                            M7Debug(TAG, "ended dofinish end...");
                        }
                    }, 500);
                }

                @Override
                public void timeChanged(long time) {
                    if(isFinishing()) return;
                    // The time arrives in milliseconds and is shown in whole seconds. For example,
                    // 75400 gives 75 seconds, which getTime turns into "01:15".
                    record_current_time = getTime((int)time / 1000);
                    lblTime.setText(String.format("%s/%s", record_current_time, record_total_time));
                    // Progress uses the same millisecond units as the max set in lengthChanged.
                    if(!isDraggingSlider)
                        sldTimeline.setProgress((int) time);
                }

                @Override
                public void snapshot(String path) {

                }

                @Override
                public void talk_error() {

                }

                @Override
                public void lengthChanged(long time) {
                    if(isFinishing()) return;
                    M7Debug(TAG, "m7recordpreview lengthchange: " + time);
                    // The length in milliseconds becomes both the total label and the seek bar
                    // max. Seeking is enabled here under the same model rule used on resume.
                    record_total_time = getTime((int)time / 1000);
                    lblTime.setText(String.format("%s/%s", record_current_time, record_total_time));
                    sldTimeline.setMax((int)time);
                    if (camera.getModel() != M7CameraInfo.M7_TYPE_NB_P2P || connection.isUseIPForP2P()) {
                        sldTimeline.setEnabled(true);
                    }
                }
            });
        } else {
            M7Debug(TAG, "camera is null, goto top activity");
            // Reached when either extra is missing; no controls are bound in that case.
            gotoTop();
        }

    }
    @Override
    protected void onStart() {
        super.onStart();
        // Applies the current orientation's window flags and header layout before playback starts.
        ChangeOrientation(getResources().getConfiguration().orientation);
        M7Common.M7Debug(TAG, "init play start");
        // Starts playback by going through the same path as a user tap on play.
        footbar_play.performClick();
        M7Common.M7Debug(TAG, "init play end");
    }

    /**
     * Runnable负责把 _msg_text 显示到 videoViewMsg 中
     */
    Runnable runnableUpdateStatus = new Runnable() {

        @Override
        public void run() {
            videoViewMsg.setText(_msg_text); // 更新TextView中的内容
        }

    };

    /**
     * Converts whole seconds to "mm:ss". Minutes are not wrapped into hours, so 3725 gives
     * "62:05", and anything under 60 keeps minutes at 0.
     */
    private String getTime(int total) {
        int seconds = total;
        int minutes = 0;
        if (seconds >= 60) {
            minutes = total / 60;
            seconds = total % 60;
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Shared by the error and ended callbacks: closes the stream and returns every control to the
     * stopped state, like the stop button. Only err adds the error message.
     */
    private void doFinish(boolean err) {
        M7Debug(TAG, "m7recordpreview dofinish stop");
        connection.cleanup();
        M7Debug(TAG, "m7recordpreview dofinish stop end");
        isPlaying = false;
        isPaused = false;
        footbar_play.setVisibility(View.VISIBLE);
        footbar_pause.setVisibility(View.GONE);
        footbar_stop.setEnabled(false);
        sldTimeline.setProgress(0);
        sldTimeline.setEnabled(false);
        lblTime.setText("00:00/00:00");
        // The status label's visibility is not changed here, so the error text shows only if the
        // label is already visible.
        if(err) {
            _msg_text = M7Common.readString(R.string.video_play_video_error);
            _handler_update_status.post(runnableUpdateStatus);
        }
        M7Debug(TAG, "dofinish end");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and handled like the portrait back button, including the pan/zoom
        // reset.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            M7Debug(TAG, "back keydown...");
            btnHeadBack.performClick();
            M7Debug(TAG, "back keydown end...");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        M7Debug(TAG, "onDestroy...");
        // Closes the stream however the screen goes, not only through the back buttons.
        if (connection != null)
            connection.cleanup();
        super.onDestroy();
        M7Debug(TAG, "onDestroy finish");
    }

    @Override
    protected void onPause() {
        M7Debug(TAG, "onPause" );
        super.onPause();
        // The screen may sleep again while the activity is in the background.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        videoView.setKeepScreenOn(false);
        // Pauses through the button handler so the flags and buttons stay in step with the stream.
        footbar_pause.performClick();
        M7Debug(TAG, "onPause end...");
    }
    @Override
    protected void onResume() {
        M7Debug(TAG, "onResume" );
        super.onResume();
        // The display stays awake while the recording is on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        videoView.setKeepScreenOn(true);
        M7Debug(TAG, "onResume end...");
    }

    /**
     * Assigned in onCreate; the null checks below cover layout callbacks that arrive before then.
     */
    private PanAndZoomListener mPanZoomListerner = null;
    private int mSarNum;
    private int mSarDen;
    private int mVideoVisibleHeight;
    private int mVideoVisibleWidth;
    private int mVideoHeight;
    private int mVideoWidth;
    @Override
    public void onNewVideoLayout(IVLCVout ivlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        M7Common.M7Debug(TAG, "video size:" + width + "x" + height + ", visible size: " + visibleWidth + "x" + visibleHeight+", sar size: "+sarNum+"x"+sarDen);
        // A zero width or height means no usable video yet, so the stored size and the surface are
        // left as they are.
        if (width * height == 0)
            return;
        // The pan/zoom listener gets the visible size so its gestures match the picture being
        // shown.
        if(mPanZoomListerner != null) mPanZoomListerner.SetVisibleSize(visibleWidth, visibleHeight);
        mVideoHeight = height;
        mVideoWidth = width;
        mVideoVisibleHeight = visibleHeight;
        mVideoVisibleWidth = visibleWidth;
        mSarNum = sarNum;
        mSarDen = sarDen;

        // Sizing goes through mHandler rather than being done directly in this callback.
        Message msg = mHandler.obtainMessage(SURFACE_SIZE);
        mHandler.sendMessage(msg);
    }

    /*************
     * Handler
     *************/

    private final Handler mHandler = new VideoPlayerHandler(this);

    /**
     * Keeps the activity through WeakHandler, so a message queued after teardown is ignored once
     * getOwner returns null.
     */
    private static class VideoPlayerHandler extends WeakHandler<M7PreviewRecord> {

        public VideoPlayerHandler(M7PreviewRecord owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // No owner means the activity is gone, and the message is dropped.
            M7PreviewRecord owner = getOwner();
            if (owner == null)
                return;
            M7Common.M7Debug(TAG, "VideoPlayerHandler handleMessage start...");
            switch (msg.what) {
                case SURFACE_ZOOM:
                    M7Common.M7Debug(TAG, "zoom is: " + msg.obj);
                    // The zoom factor comes in msg.obj and is parsed from its string form, so it
                    // must hold a float literal.
                    float newSize = Float.parseFloat(msg.obj.toString());
                    owner.changeSurfaceZoom(newSize);
                    break;
                case SURFACE_DRAG:
                    int x = msg.arg1;
                    int y = msg.arg2;
                    owner.changeSurfacePos(x, y);
                    break;
                // The only code this class sends itself, from onNewVideoLayout.
                case SURFACE_SIZE:
                    owner.changeSurfaceSize();
                    break;
            }
        }
    }

    private void changeSurfacePos(int x, int y) {
    }

    private void changeSurfaceZoom(float newSize) {}
    /**
     * Fits the video into the available area sw by sh while keeping the video's display aspect
     * ratio. The SurfaceView's layout params get the fitted size, and the surface buffer keeps the
     * decoded size.
     */
    private void changeSurfaceSize(int _sw, int _sh) {
        // get screen size
        int sw = _sw;
        int sh = _sh;
        // Fills in the video size from the player if no layout callback has supplied it yet.
        setVideoSize();
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Swaps the dimensions so the longer side follows the orientation. For example, 1920x1080
        // reported in portrait becomes 1080x1920.
        if ((sw > sh && isPortrait) || (sw < sh && !isPortrait)) {
            int tmp = sw;
            sw = sh;
            sh = tmp;
        }

        // Without a known area and video size the ratios below would divide by zero, so no
        // resizing is done.
        if (sw * sh == 0 || mVideoWidth * mVideoHeight == 0) {
            Log.e(TAG, "Invalid surface size");
            return;
        }
        double dw = sw, dh = sh;

        double ar, vw;
        // A sample aspect ratio other than 1:1 stretches the visible width, so 720x576 with SAR
        // 16:15 gives a display width of 768.
        double density = (double) mSarNum / mSarDen;
        if (density == 1.0) {
            /* No indication about the density, assuming 1:1 */
            vw = mVideoVisibleWidth;
            ar = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
        } else {
            /* Use the specified aspect ratio */
            vw = mVideoVisibleWidth * density;
            ar = vw / mVideoVisibleHeight;
        }

        // compute the aspect ratio
        double dar = dw / dh;

        // In the best-fit branch, the side that would overflow is shrunk.
        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                // For example, a 1080x600 area (ratio 1.8) with 1280x720 video (ratio about 1.778)
                // keeps the height and gets 600*1.778 = 1066 wide. An area of 1080x800 (ratio
                // 1.35) keeps the width and gets 607 high.
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_FIT_SCREEN:
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            // Uses the video's own display size, even if it is larger than the area.
            case SURFACE_ORIGINAL:
                dh = mVideoVisibleHeight;
                dw = vw;
                break;
        }

        // set display size
        int width = (int) dw;
        int height = (int) dh;
        // The surface buffer matches the decoded video, and the view's layout params decide how
        // large it is drawn.
        videoViewHolder.setFixedSize(mVideoWidth, mVideoHeight);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) videoView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        videoView.setLayoutParams(lp);

        M7Common.M7Debug(TAG, "videoView frame is " + lp.leftMargin + "x" + lp.topMargin + " - " + lp.width + "x" + lp.height);
        videoView.invalidate();
    }

    /**
     * In portrait the video frame's own size is used; in landscape the whole decor view is used,
     * since the frame fills the window in fullscreen.
     */
    private void changeSurfaceSize() {
        // get screen size
        int sw;
        int sh;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            sw = videoViewFrame.getWidth();
            sh = videoViewFrame.getHeight();
        } else {
            sw = this.getWindow().getDecorView().getWidth();
            sh = this.getWindow().getDecorView().getHeight();
        }

        M7Common.M7Debug(TAG, "videoViewFrame size is " + sw + "x" + sh);
        this.changeSurfaceSize(sw, sh);
    }
    /**
     * Landscape makes the window fullscreen and hides the portrait header and footer; a tap can
     * bring back the landscape header and footer. Portrait turns this off and shows the portrait
     * header and footer.
     */
    private void ChangeOrientation(int orientation) {
        android.view.WindowManager.LayoutParams attrs = getWindow().getAttributes();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            header.setVisibility(View.GONE);
            footer.setVisibility(View.GONE);
        } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            header.setVisibility(View.VISIBLE);
            header_lan.setVisibility(View.GONE);
            footer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the window layout first so changeSurfaceSize measures the views for the new
        // orientation.
        ChangeOrientation(newConfig.orientation);
        changeSurfaceSize();
    }

    private void setVideoSize() {
        // Runs only while no size is known, so sizes from onNewVideoLayout are never overwritten
        // here. A null track leaves the sizes at zero, and the caller then bails out.
        if (mVideoWidth * mVideoHeight == 0) {
            // Case of a SurfaceView: retrieve the video size through mediaPlayer API
            Media.VideoTrack vtrack = connection.getVlcPlayer().getCurrentVideoTrack();
            if (vtrack != null) {
                mVideoWidth = vtrack.width;
                mVideoHeight = vtrack.height;
                mSarNum = vtrack.sarNum;
                mSarDen = vtrack.sarDen;
                // The visible size is derived from the track's size and SAR and also passed to the
                // pan/zoom listener.
                mVideoVisibleWidth = mVideoWidth * mSarNum / mSarDen;
                mVideoVisibleHeight = mVideoHeight * mSarNum / mSarDen;
                if(mPanZoomListerner != null) mPanZoomListerner.SetVisibleSize(mVideoVisibleWidth, mVideoVisibleHeight);
            }
        }
    }
}
