/*
 * Runs one camera session: it logs in through M7ST for RALVAZO models or through M7NB for NB and
 * NB_P2P models, keeps the session watched by a heartbeat thread, plays live or recorded streams
 * through a LibVLC MediaPlayer, sends queued PTZ commands from a worker thread, and opens two-way
 * talk. startVideo depends on state that loginCamera fills in: the connect id, chip type, stream
 * url and the _useIPForP2P choice. Login, playback, PTZ, talk and heartbeat code all share these
 * fields, and logoutCamera resets them. Player events and status changes reach the app only
 * through the single listener. cleanup stops talk, playback and the session, then ends the PTZ
 * thread, in that order. Static broadcast helpers search for and configure cameras on the local
 * network, picking M7NB or M7ST by the manufacturer field.
 */
package com.ralvazo.m7.common;

import android.content.Context;
import android.view.SurfaceHolder;

import com.ralvazo.m7.R;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.app.AppException;
import com.ralvazo.m7.data.M7CameraBroadcastInfo;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.data.M7PtzCtrlInfo;
import com.ralvazo.m7.data.M7SysConfigInfo;
import com.ralvazo.m7.data.M7VersionInfo;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.AndroidUtil;

public class M7CameraConnection {
    public final static String TAG = "M7/M7CameraConnection";

    /**
     * When true, startVideo refuses to play RALVAZO and NB models that have not logged in, and
     * loginCamera returns the ST login result directly instead of falling back to a
     * connection-less login. The field is static and mutable, so changing it affects every
     * connection object at once.
     */
    public static boolean M7_NEED_LOGIN = false;

    /**
     * Used only to pick a label in getStatusName, where NONE has no case and maps to an empty
     * string. statusChanged with NONE therefore sends an empty status name along with its message.
     */
    public static enum M7_CAMERA_STATUS {
        M7_CAMERA_STATUS_NONE,
        M7_CAMERA_STATUS_CONNECTING,
        M7_CAMERA_STATUS_CONNECTED,
        M7_CAMERA_STATUS_CONNECT_FAILED,
        M7_CAMERA_STATUS_DISCONNECTED,
        M7_CAMERA_STATUS_DISCONNECTING
    }

    /**
     * The constructor fetches this once, and every Media and MediaPlayer this class creates is
     * built from it.
     */
    LibVLC vlc_instance = null;
    /**
     * startVideo or playRecord create this lazily, and stopVideo sets it back to null after
     * handing the old player to a background thread to stop and release. Null therefore means no
     * player is active.
     */
    MediaPlayer vlc_player = null;

    /**
     * The single receiver for status and player events. Every use checks for null, so events are
     * dropped while none is set.
     */
    private M7CameraConnectionListener listener = null;
    /**
     * Translates LibVLC player events into listener calls. startVideo and playRecord attach it,
     * and stopVideo removes it before the player is stopped, so a player being torn down sends no
     * events here.
     */
    private MediaPlayer.EventListener eventHandler = new MediaPlayer.EventListener() {

        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                // An error is reported with camera wording for a live stream and video wording for
                // a recording, and the status becomes CONNECT_FAILED before listener.error fires.
                case MediaPlayer.Event.EncounteredError:
                    if (_isLive)
                        statusChanged(M7CameraConnection.M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECT_FAILED, M7Common.readString(R.string.video_play_camera_error));
                    else
                        statusChanged(M7CameraConnection.M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECT_FAILED, M7Common.readString(R.string.video_play_video_error));
                    if (listener != null)
                        listener.error();
                    break;
                case MediaPlayer.Event.EndReached:
                    // End of stream on a live camera carries the camera error text. For a
                    // recording it is a normal end with an empty message.
                    if (_isLive)
                        statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_NONE, M7Common.readString(R.string.video_play_camera_error));
                    else
                        statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_NONE, "");
                    if (listener != null)
                        listener.ended();
                    break;
                case MediaPlayer.Event.Playing:
                    // Playing reports status NONE with updateLabel set, which getStatusName turns
                    // into an empty label.
                    statusChanged(M7CameraConnection.M7_CAMERA_STATUS.M7_CAMERA_STATUS_NONE, "", true);
                    break;
                case MediaPlayer.Event.Stopped:
                    if (listener != null)
                        listener.stopped();
                    break;
                case MediaPlayer.Event.TimeChanged:
                    long currentTime = event.getTimeChanged();
                    if (listener != null)
                        listener.timeChanged(currentTime);
                    break;
                case MediaPlayer.Event.LengthChanged:
                    long length = event.getLengthChanged();
                    if (listener != null)
                        listener.lengthChanged(length);
                    break;
                case MediaPlayer.Event.Vout:
                    M7Common.M7Debug(TAG, "vout data is " + event.getVoutCount());
                    // Volume is applied only once a video output exists, that is, when the count
                    // is non-zero. For live video the camera's audio flag picks mute (0) or full
                    // volume (100), and recordings keep the volume playRecord set.
                    if (event.getVoutCount() != 0) {
                        if (_isLive) {
                            M7Common.M7Debug(TAG, "vout volume set " + (_camera.getAudio() == 0 ? "0" : "100"));
                            // When vlc_player is null the else branch is taken, but its own null
                            // check skips setVolume.
                            if (vlc_player != null && _camera.getAudio() == 0) {
                                vlc_player.setVolume(0);
                            } else {
                                if (vlc_player != null)
                                    vlc_player.setVolume(100);
                            }
                            M7Common.M7Debug(TAG, "vout volume set end");
                        }

                        if (listener != null)
                            listener.vout();
                    }
                    break;

                // snapshot taken
                case 272:
                    // getSnapshotFile gives the path of the frame saved after snapshot() asked the
                    // player to take one.
                    if (listener != null)
                        listener.snapshot(event.getSnapshotFile());
                    break;
                default:
                    break;
            }
        }
    };


    boolean _autoPlay;
    /**
     * When true, relay NB_P2P login asks the camera for its stream url (up to three tries), and
     * CheckUseIPForP2P broadcasts a p2pip event after adopting a new LAN address. The playback
     * constructor sets it to false.
     */
    boolean _getP2PRtspUrl;

    /**
     * True for live camera streams and false after playRecord. It selects the error and
     * end-of-stream wording in eventHandler and decides whether the Vout event applies the camera
     * audio flag.
     */
    boolean _isLive;
    int _cameraIndex;
    /**
     * Set as soon as play is requested and cleared by stopVideo. It can be true while the player
     * is still opening the stream, so testCameraPlaying also asks the player.
     */
    boolean _isPlaying;
    M7CameraInfo _camera;
    /**
     * Only pauseVideo sets this, and only when the player was actually playing. resumeVideo acts
     * only while it is set.
     */
    boolean _isPause;
    /**
     * Filled from M7ST.getDeviceType during ST login, where a value of 0 or less fails the login.
     * A few listed device types change how the system config is read and how reposition and cruise
     * PTZ commands are handled.
     */
    int _camera_device_type;
    /**
     * Starts at 3, and HX-chip NB login overwrites it from the camera. GetMaxChn clamps anything
     * outside 1 to 3 back to 3.
     */
    int _camera_max_channel;
    /**
     * Handle returned by M7ST.initServerInfo or M7NB.initServerInfo, where 0 means no connection.
     * Every teardown resets it to 0, and a direct-LAN NB_P2P login frees it and carries on with 0.
     */
    long _camera_connect_id;

    /**
     * Non-zero while a talk session is open; isMicOn reads it. setMic(false) and the talk
     * listener's stopped and error callbacks close the session and reset it to 0.
     */
    long _camera_talk_id;
    M7Talk _talk = null;

    /**
     * Polls connection health once a second while _thrd_camera_heartbeat_run is true. The relay
     * NB_P2P branch treats M7NB.getStatus 0 as alive, and the other branch treats
     * M7ST.getHeartbeatStatus 1 as alive. A connect id of 0 leaves status at -1, which counts as
     * lost. On loss the thread clears _hasLogin and exits, and only the relay branch also stops
     * video.
     */
    Runnable cameraHeartbeatHandle = new Runnable() {
        @Override
        public void run() {
            int status;
            try {
                while (_thrd_camera_heartbeat_run) {
                    status = -1;
                    if (_camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !_useIPForP2P) {
                        if (_camera_connect_id != 0)
                            status = M7NB.getStatus(_camera_connect_id);
                        if (status != 0) {
                            M7Common.M7Debug(TAG, "M7NB.getStatus result: " + status);
                            // stopVideo runs on the heartbeat thread here, so its statusChanged
                            // and stopped callbacks reach the listener from this thread.
                            stopVideo();
                            _hasLogin = false;
                            return;
                        }
                    } else {
                        if (_camera_connect_id != 0) {
                            status = M7ST.getHeartbeatStatus(_camera_connect_id);
                        }
                        if (status != 1) {
                            _hasLogin = false;
                            return;
                        }
                    }
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };


    int _camera_limit_d1;
    /**
     * The _3511 fields are copied from the system config that loginCameraST reads, and only for
     * the device types listed there. _camera_subtype_3511 also decides how one of those types
     * handles PTZ reposition and cruise.
     */
    int _camera_subtype_3511;
    int _camera_channel_no;
    int _camera_probernum_3511;
    int _camera_outputnum_3511;
    int _camera_serialnum_3511;
    /**
     * The constructor fixes these arrays at 16 entries. loginCameraST fills a prefix of them, and
     * getCapable_3511_m1 indexes the m1 array by the camera's channel.
     */
    int[] _camera_capable_3511_m;
    int[] _camera_capable_3511_s;
    int[] _camera_capable_3511_m1;
    int[] _camera_capable_3511_s1;
    int _camera_ccdenable_3511;
    int _camera_user_right;
    String _camera_version;
    boolean _camera_ratetype_3511;

    /**
     * True after a successful login path, or for models that need no session. logoutCamera, failed
     * logins and the heartbeat thread clear it. loginCamera, loginCameraST and loginCameraNB all
     * return at once while it is set.
     */
    boolean _hasLogin;

    Thread _thrd_camera_heartbeat;
    /**
     * This flag is the heartbeat thread's only stop signal. The thread checks it once per
     * one-second cycle, so a join can wait about a second plus the time of one status poll.
     */
    boolean _thrd_camera_heartbeat_run;

    Context _context;

    boolean _in_ptz_cruise;

    /**
     * setCamera computes this, and NB login recomputes it or fetches it from the camera on the
     * relay path. startVideo plays exactly this string.
     */
    String _stream_url;
    /**
     * Queue of PTZ commands, guarded by synchronizing on the list itself. ptzControl appends and
     * the worker removes from the front, so commands are sent in arrival order. Only non-playback
     * connections create it.
     */
    ArrayList<M7PtzCtrlInfo> _camera_ptz_msg;
    Thread _thrd_camera_ptz;
    boolean _thrd_camera_ptz_run;

    String _p2p_server;
    /**
     * Relay server name and port parsed from the master-server reply. _p2p_port of 0 or less means
     * they have not been fetched yet, so the lookup runs at most once per login cycle, and
     * logoutCamera clears both.
     */
    int _p2p_port;
    /**
     * True when an NB_P2P camera answered directly on the LAN. It is then handled over IP like an
     * NB camera: no relay connect id, no heartbeat thread, and recording urls rewritten to the LAN
     * address.
     */
    boolean _useIPForP2P;
    /**
     * Starts as M7_CHIP_UNKNOWN and is learned from the master-server reply, a /m7.html query or
     * M7NB.getChipType. It selects stream urls, the PTZ speed scale and talk parameters, and
     * logoutCamera resets it.
     */
    int _chip_type;
    /**
     * 0 selects g711A encoding for talk, and any other value selects g711U.
     */
    int _audio_type;

    /**
     * Defaults to 90 and is replaced after an HV-chip login, where a value of 0 or less fails that
     * login. setMic uses it as the talk port for HV chips.
     */
    int _hv_video_port;

    /**
     * Taken from the version info on ST login, or from M7NB.getHXType on an HX NB login. It is
     * passed to the stream url and PTZ calls.
     */
    String _camera_device_type_name;

    /**
     * Must be set through setVlcSurfaceHolder before startVideo or playRecord, because both call
     * getSurface on it.
     */
    SurfaceHolder vlc_video_holder;
    IVLCVout.OnNewVideoLayoutListener vlc_video_layout_listener;


    /**
     * Builds a live-view connection, which starts the PTZ worker thread at once.
     */
    public M7CameraConnection(Context context) {
        this(context, false);
    }

    /**
     * Maps a status to a localized label. NONE, and any value without a case, gives an empty
     * string.
     */
    public static String getStatusName(M7_CAMERA_STATUS status){
        String sstatus = "";
        switch (status) {
            case M7_CAMERA_STATUS_CONNECTED:
                sstatus = M7Common.readString(R.string.status_connected);
                break;
            case M7_CAMERA_STATUS_CONNECTING:
                sstatus = M7Common.readString(R.string.status_connecting);
                break;
            case M7_CAMERA_STATUS_CONNECT_FAILED:
                sstatus = M7Common.readString(R.string.status_connect_failed);
                break;
            case M7_CAMERA_STATUS_DISCONNECTED:
                sstatus = M7Common.readString(R.string.status_not_connected);
                break;
            case M7_CAMERA_STATUS_DISCONNECTING:
                sstatus = M7Common.readString(R.string.status_disconnecting);
                break;
        }
        return sstatus;
    }

    /**
     * Only stores the holder and listener. They take effect at the next startVideo or playRecord,
     * which attach the player's output to them.
     */
    public void setVlcSurfaceHolder(SurfaceHolder holder, IVLCVout.OnNewVideoLayoutListener listener) {
        vlc_video_holder = holder;
        vlc_video_layout_listener = listener;
    }

    /**
     * Returns null before anything has been started and after stopVideo.
     */
    public MediaPlayer getVlcPlayer() {
        return vlc_player;
    }

    /**
     * A playback connection gets no PTZ queue or worker thread and does not fetch the stream url
     * during relay login. A live connection starts the PTZ thread here, and that thread runs until
     * cleanup stops it.
     */
    public M7CameraConnection(Context context, boolean isPlayback) {
        _context = context;

        _camera_capable_3511_m = new int[16];
        _camera_capable_3511_s = new int[16];
        _camera_capable_3511_m1 = new int[16];
        _camera_capable_3511_s1 = new int[16];
        vlc_instance = LibVLC.getInstance(AppContext.getAppContext());
        vlc_player = null;
        listener = null;

        _autoPlay = false;
        _getP2PRtspUrl = true;
        _isLive = true;
        _cameraIndex = -1;
        _isPlaying = false;
        _camera = null;
        _isPause = false;
        _camera_device_type = 0;
        _camera_max_channel = 3;
        _camera_connect_id = 0;

        _camera_talk_id = 0;

        _camera_subtype_3511 = 0;
        _camera_channel_no = 1;

        _hasLogin = false;

        _thrd_camera_heartbeat = null;
        _in_ptz_cruise = false;

        if (!isPlayback) {
            if (_camera_ptz_msg == null)
                _camera_ptz_msg = new ArrayList<>();
            _thrd_camera_ptz = new Thread(cameraPtzHandle);
            _thrd_camera_ptz_run = true;
            _thrd_camera_ptz.start();
        }

        if (isPlayback) {
            _getP2PRtspUrl = false;
        }

        _p2p_server = "";
        _p2p_port = 0;
        _useIPForP2P = false;
        _chip_type = M7NB.M7_CHIP_UNKNOWN;
        _audio_type = 0;

        _hv_video_port = 90;

        vlc_video_holder = null;
        vlc_video_layout_listener = null;
    }

    public long getConnectionId() {
        return _camera_connect_id;
    }

    public void setConnectionId(long camera_connect_id) {
        _camera_connect_id = camera_connect_id;
    }

    public void setGetP2PRtspUrl(boolean getUrl) {
        _getP2PRtspUrl = getUrl;
    }

    public int getChipType() {
        return _chip_type;
    }

    public int getAudioType() {
        return _audio_type;
    }

    public String getHXType() {
        return _camera_device_type_name != null ? _camera_device_type_name : "";
    }

    /**
     * Example: 0 or 5 gives 3, while 2 stays 2.
     */
    public int GetMaxChn() {
        return (_camera_max_channel <= 0 || _camera_max_channel > 3) ? 3 : _camera_max_channel;
    }

    public boolean isPlaying() {
        return _isPlaying;
    }

    /**
     * Unlike isPlaying, this asks the player itself, so it is false while the stream is still
     * opening or paused.
     */
    public boolean isVideoPlaying() {
        return vlc_player != null && vlc_player.isPlaying();
    }

    public boolean autoPlay() {
        return _autoPlay;
    }

    public void setAutoPlay(boolean p) {
        _autoPlay = p;
    }

    public int cameraIndex() {
        return _cameraIndex;
    }

    /**
     * The stream url is recomputed at once, using whatever chip type and channel data are known
     * now. NB login later overwrites it.
     */
    public void setCamera(M7CameraInfo camera, int index) {
        _cameraIndex = index;
        _camera = camera;
        _stream_url = getStreamUrl();
    }

    public M7CameraInfo getCamera() {
        return _camera;
    }

    public boolean isUseIPForP2P() {
        return _useIPForP2P;
    }

    /**
     * Builds the url locally and passes connect id 0 to M7NB, so it needs no login. The relay
     * login path fetches its own url through the connection instead.
     */
    public String getStreamUrl() {
        if (_camera == null)
            return "";

        if (_camera.getModel() == M7CameraInfo.M7_TYPE_NB || _camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P)
            return M7NB.getStreamUrl(_chip_type, _camera_device_type_name, _camera_max_channel, _camera, 0, _useIPForP2P);
        else
            return M7ST.getStreamUrl(_camera);
    }

    /**
     * Order: mic off, talk callback detached, player stopped, session logged out, then the PTZ
     * thread told to stop and joined. The join waits for at most one 50 ms worker cycle plus any
     * PTZ call in progress. On a playback connection _thrd_camera_ptz is null, so the thread step
     * is skipped.
     */
    public void cleanup() {
        M7Common.M7Debug(TAG, "cleanup");
        setMic(false);
        M7NB.detachTalkCallbackInstance();
        stopVideo();
        logoutCamera();
        if (_thrd_camera_ptz != null && _thrd_camera_ptz.isAlive()) {
            _thrd_camera_ptz_run = false;
            try {
                _thrd_camera_ptz.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            _thrd_camera_ptz = null;
        }
    }

    /**
     * quit() sets this, and loginCameraNB checks it between slow network steps to return early.
     * Nothing resets it.
     */
    boolean _quit = false;

    private void statusChanged(M7_CAMERA_STATUS status, String message) {
        statusChanged(status, message, false);
    }

    private void statusChanged(M7_CAMERA_STATUS status, String message, boolean updateLabel) {
        if (listener != null)
            listener.statusChanged(getStatusName(status), message, updateLabel);
    }

    /**
     * Plays a recording from url on NB models only; other models return false at once. Relay
     * NB_P2P logs in first. Then the player is created if needed, pointed at the url and started.
     * true only means play was requested, and later failures arrive through eventHandler.
     */
    public boolean playRecord(String url, boolean enable_audio) {
        if (_camera.getModel() != M7CameraInfo.M7_TYPE_NB && _camera.getModel() != M7CameraInfo.M7_TYPE_NB_P2P)
            return false;

        _isPause = false;
        _isLive = false;
        if (_camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !_useIPForP2P) {
            // testCameraConnection only reports _hasLogin. When it is false, cleanup tears down
            // any half-open state before loginCamera starts over, and it also stops and joins the
            // PTZ worker.
            if (!testCameraConnection())
                cleanup();

            if (loginCamera() == false) {
                cleanup();
                statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_NONE, M7Common.readString(R.string.video_play_video_error));
                return false;
            } else {
                M7Common.M7Debug(TAG, "login camera ok");
                // An AJ chip reached through the relay is refused for recordings with the block
                // message, and the fresh login is undone first.
                if (getChipType() == M7NB.M7_CHIP_AJ && _camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !isUseIPForP2P()) {
                    cleanup();
                    statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_NONE, M7Common.readString(R.string.video_play_video_block));
                    return false;
                }
            }
        }

        if (_camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && _useIPForP2P) {
            url = url.replace("@127.0.0.1", "@" + _camera.getP2pip() + ":" + _camera.getPort());
        }

        M7Common.M7Debug(TAG, "camView playRecord: " + url + ", audio is " + (enable_audio ? "YES" : "NO"));
        if (vlc_player == null)
            vlc_player = new MediaPlayer(vlc_instance);
        if (vlc_player == null) {
            M7Common.M7Debug(TAG, "playRecord null statusChanged");
            statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECT_FAILED, M7Common.readString(R.string.video_init_player_error));
            return false;
        }
        // Attached on every start, because stopVideo removes it.
        vlc_player.setEventListener(eventHandler);

        // This class drops its own Media reference right after handing the media to the player.
        Media media = new Media(vlc_instance, AndroidUtil.LocationToUri(url));
        vlc_player.setMedia(media);
        media.release();
        media = null;

        // Relay NB_P2P passes its connect id to the player's P2P mode. Every other path turns P2P
        // mode off with 0, so a reused player never keeps an old id.
        if (_camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !_useIPForP2P) {
            vlc_player.setP2PMode(true);
            vlc_player.setP2PParam(_camera_connect_id);
        } else {
            vlc_player.setP2PMode(false);
            vlc_player.setP2PParam(0);
        }

        if (enable_audio) {
            vlc_player.setVolume(100);
        } else {
            vlc_player.setVolume(0);
        }
        // Views are attached on every start because stopVideo detaches them.
        vlc_player.getVLCVout().setVideoSurface(vlc_video_holder.getSurface(), vlc_video_holder);
        vlc_player.getVLCVout().attachViews(vlc_video_layout_listener);
        vlc_player.play();

        // _isPlaying and CONNECTED are set as soon as play is requested. Real failures come later
        // through eventHandler as CONNECT_FAILED.
        _isPlaying = true;
        M7Common.M7Debug(TAG, "playRecord playing true statusChanged");
        statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECTED, "");
        return true;
    }

    /**
     * p is a fraction of the whole length, so 0.5 seeks to the middle. It is ignored unless
     * playback has been started, and the result is true either way.
     */
    public boolean playRecordPositionPercent(float p) {
        if (vlc_player != null) {
            if (_isPlaying) {
                vlc_player.setPosition(p);
            }
        }
        return true;
    }

    /**
     * Starts live playback of _stream_url after checks in this order: the login requirement when
     * M7_NEED_LOGIN is set, a connect id for relay NB_P2P, then an already-running player. A
     * running player is reported as CONNECTED without being restarted. Only after these checks are
     * the player and media built.
     */
    public boolean startVideo() {
        _isPause = false;

        if (M7_NEED_LOGIN) {
            if (_camera.getModel() == M7CameraInfo.M7_TYPE_RALVAZO || _camera.getModel() == M7CameraInfo.M7_TYPE_RALVAZO_HD || _camera.getModel() == M7CameraInfo.M7_TYPE_NB || _camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
                // A missing connect id forces _hasLogin to false, so both failure messages are
                // sent and the next check returns false.
                if (_camera_connect_id == 0) {
                    M7Common.M7Debug(TAG, "startVideo statusChanged");
                    statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECT_FAILED, M7Common.readString(R.string.video_connect_error));
                    _hasLogin = false;
                }
                if (!_hasLogin) {
                    M7Common.M7Debug(TAG, "startVideo !hasLogin statusChanged");
                    statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECT_FAILED, M7Common.readString(R.string.video_login_error));
                    return false;
                }
            }
        }

        // Relay NB_P2P cannot play without a connect id, even when login is not enforced.
        if (_camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !_useIPForP2P && _camera_connect_id == 0) {
            M7Common.M7Debug(TAG, "startVideo model p2p no id, statusChanged");
            statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECT_FAILED, M7Common.readString(R.string.video_init_player_error));
            return false;
        }

        // Either flag counts, and if the player still plays, _isPlaying is set back to true.
        if (_isPlaying || (vlc_player != null && vlc_player.isPlaying())) {
            _isPlaying = true;
            M7Common.M7Debug(TAG, "startVideo isplaying statusChanged");
            statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECTED, "");
            return true;
        }

        M7Common.M7Debug(TAG, "startVideo none statusChanged");
        statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_NONE, M7Common.readString(R.string.video_starting));
        if (vlc_player == null)
            vlc_player = new MediaPlayer(vlc_instance);
        if (vlc_player == null) {
            M7Common.M7Debug(TAG, "startVideo null statusChanged");
            statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECT_FAILED, M7Common.readString(R.string.video_init_player_error));
            return false;
        }
        M7Common.M7Debug(TAG, "stream url: " + _stream_url);
        vlc_player.setEventListener(eventHandler);
        Media media = new Media(vlc_instance, AndroidUtil.LocationToUri(_stream_url));
        // Hardware decoding is turned off for live streams only. playRecord leaves the player's
        // default.
        media.setHWDecoderEnabled(false, false);
        vlc_player.setMedia(media);
        media.release();
        media = null;

        if (_camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !_useIPForP2P) {
            vlc_player.setP2PMode(true);
            vlc_player.setP2PParam(_camera_connect_id);
        } else {
            vlc_player.setP2PMode(false);
            vlc_player.setP2PParam(0);
        }

        vlc_player.getVLCVout().setVideoSurface(vlc_video_holder.getSurface(), vlc_video_holder);
        vlc_player.getVLCVout().attachViews(vlc_video_layout_listener);
        vlc_player.play();

        _isPlaying = true;
        M7Common.M7Debug(TAG, "startVideo playing true statusChanged");
        statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECTED, "");

        return true;
    }

    /**
     * Returns true at once when there is no player. Otherwise it clears the relay hooks, then
     * detaches events and views on this thread. The old player is stopped and released on a new
     * thread so the caller does not wait for LibVLC. vlc_player is cleared at once, so the next
     * start builds a fresh player. The result is true in every case.
     */
    public boolean stopVideo() {
        if (vlc_player == null)
            return true;
        M7Common.M7Debug(TAG, "stopVideo statusChanged");
        statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_DISCONNECTING, M7Common.readString(R.string.status_disconnecting));
        _isPause = false;
        // For relay NB_P2P the player's P2P parameter and callbacks are cleared before
        // M7NB.p2pVlcStop is called with the connect id.
        if (_camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !_useIPForP2P) {
            M7Common.M7Debug(TAG, "stopVideo NB_P2P");
            if (_camera_connect_id != 0) {
                vlc_player.setP2PParam(0);
                vlc_player.setP2PCallbacks();
                vlc_player.setP2PHTTPCallbacks();
                M7Common.M7Debug(TAG, "stopVideo NB_P2P p2pVlcStop start");
                M7NB.p2pVlcStop(_camera_connect_id);
                M7Common.M7Debug(TAG, "stopVideo NB_P2P p2pVlcStop end");
            }
        }
        if (_isPlaying) {
            M7Common.M7Debug(TAG, "vlc_instance stopping...");
            // The event listener is removed first so the background stop raises no events into the
            // listener. stopVideo itself reports stopped further down.
            vlc_player.setEventListener(null);
            M7Common.M7Debug(TAG, "eventHandler removed");
            vlc_player.getVLCVout().detachViews();
            M7Common.M7Debug(TAG, "detach views");

            // A final copy is captured for the thread, because vlc_player is set to null right
            // after.
            final MediaPlayer vlc_player_stopping = vlc_player;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    M7Common.M7Debug(TAG, "doing stop player in thread...");
                    vlc_player_stopping.stop();
                    M7Common.M7Debug(TAG, "vlc_player_stopping stopped");
                    vlc_player_stopping.release();
                    M7Common.M7Debug(TAG, "vlc_player_stopping released");
                }
            }).start();
        }
        vlc_player = null;
        _isPlaying = false;
        // Talk is turned off too, since setMic refuses to start without a playing stream.
        setMic(false);
        M7Common.M7Debug(TAG, "stopVideo false statusChanged");
        statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_DISCONNECTED, "", true);
        if (listener != null)
            listener.stopped();
        return true;
    }

    /**
     * Pauses only a player that reports playing, and returns true either way.
     */
    public boolean pauseVideo() {
        if (vlc_player != null) {
            if (vlc_player.isPlaying()) {
                vlc_player.pause();
                _isPause = true;
            }
        }
        return true;
    }

    /**
     * Resumes only after a pauseVideo, and the result is false whatever happens.
     */
    public boolean resumeVideo() {
        if (vlc_player != null) {
            if (_isPause) {
                vlc_player.play();
                _isPause = false;
            }
        }
        return false;
    }

    /**
     * Width of the first video track of the current media. It is 0 when there is no player, no
     * media or no video track.
     */
    public int getVideoWidth() {
        if (vlc_player != null && vlc_player.hasMedia()) {
            int tn = vlc_player.getMedia().getTrackCount();
            for (int i = 0; i < tn; i++) {
                Media.Track track = vlc_player.getMedia().getTrack(i);
                if (track != null && track.type == Media.Track.Type.Video) {
                    Media.VideoTrack vt = (Media.VideoTrack) track;
                    return vt.width;
                }
            }
        }
        return 0;
    }

    /**
     * Same search as getVideoWidth, returning the first video track's height or 0.
     */
    public int getVideoHeight() {
        if (vlc_player != null && vlc_player.hasMedia()) {
            int tn = vlc_player.getMedia().getTrackCount();
            for (int i = 0; i < tn; i++) {
                Media.Track track = vlc_player.getMedia().getTrack(i);
                if (track != null && track.type == Media.Track.Type.Video) {
                    Media.VideoTrack vt = (Media.VideoTrack) track;
                    return vt.height;
                }
            }
        }
        return 0;
    }

    /**
     * Asks the player to save the current frame to filename, passing 0 for width and height. true
     * only means the request was accepted, and the path arrives later through the snapshot event.
     */
    public boolean snapshot(String filename) {
        if (vlc_player != null && vlc_player.takeSnapshot(0, filename, 0, 0)) {
            return true;
        } else
            return false;
    }

    /**
     * Runs for the connection's lifetime, polling the queue every 50 ms and sending at most one
     * command per cycle. It sets param from the preset or speed, then sends through M7NB for NB,
     * direct-LAN, or relay with a connect id. Otherwise it uses M7ST when a connect id exists, and
     * with no id the command is dropped. Failures are only logged.
     */
    Runnable cameraPtzHandle = new Runnable() {
        @Override
        public void run() {
            M7PtzCtrlInfo info;
            int status = 1;

            try {
                M7Common.M7Debug(TAG, "ptz thread running");
                while (_thrd_camera_ptz_run) {
                    info = null;
                    // Taking and removing under the lock keeps ptzControl's append from racing
                    // with this removal, while the slow network call runs outside the lock.
                    synchronized (_camera_ptz_msg) {
                        if (_camera_ptz_msg.size() > 0) {
                            info = _camera_ptz_msg.get(0);
                            _camera_ptz_msg.remove(0);
                        }
                    }

                    if (info != null) {
                        // The channel is read from the camera at send time, so a channel change
                        // also applies to commands already queued.
                        info.channel = _camera.getChannel();
                        // preset commands carry the preset number, all others the speed
                        if (info.direct == M7PtzCtrlInfo.PTZ_PREVPOINTSET || info.direct == M7PtzCtrlInfo.PTZ_PREVPOINTCALL) {
                            info.param = info.presetNo;
                        } else {
                            // Chip 76 uses a 1–10 speed scale, so the 0–100 UI speed is divided by
                            // 10 (55 gives 5; below 10 gives 0, which is then clamped to 1). Other
                            // chips keep 0–100, and values out of range become 55.
                            if (_chip_type == M7NB.M7_CHIP_AJ) {
                                info.speed = info.speed / 10;
                                if (info.speed <= 0 || info.speed > 10)
                                    info.speed = 1;
                            } else {
                                if (info.speed < 0 || info.speed > 100)
                                    info.speed = 55;
                            }
                            info.param = info.speed;
                        }
                        M7Common.M7Debug(TAG, String.format("do ptz: (0x%02x-%d-%d).\n", info.direct, info.param, info.presetNo));

                        // NB, direct-LAN, or relay NB_P2P with an id go to M7NB. The else-if
                        // therefore only reaches M7ST for non-NB models that hold a connect id.
                        if (_camera.getModel() == M7CameraInfo.M7_TYPE_NB || _useIPForP2P || (_camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && _camera_connect_id != 0)) {
                            if (!M7NB.ptzControl(_chip_type, _camera_device_type_name, info, _camera, _camera_connect_id, _useIPForP2P))
                                M7Common.M7Debug(TAG, String.format("PTZ control failed(0x%02x-%d-%d).\n", info.direct, info.param, info.presetNo));
                        } else if (_camera_connect_id != 0) {
                            status = M7ST.ptzControl(_camera_connect_id, info.direct, info);
                            if (status < 0) {
                                M7Common.M7Debug(TAG, String.format("PTZ control failed(0x%02x-%d-%d).\n", info.direct, info.param, info.presetNo));
                            }

                            if (info.direct == M7PtzCtrlInfo.PTZ_CRUISESTART) {
                                _in_ptz_cruise = true;
                            } else {
                                _in_ptz_cruise = false;
                            }
                        }
                    }
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            M7Common.M7Debug(TAG, "ptz thread finished");
        }
    };

    /**
     * Queues a PTZ command without sending it. Only the four M7 models are accepted, and the
     * session must be logged in; relay and ST paths also need a connect id. A refused call returns
     * silently.
     */
    public void ptzControl(int direct, int speed, int presetNo) {
        if (!(_camera.getModel() == M7CameraInfo.M7_TYPE_RALVAZO || _camera.getModel() == M7CameraInfo.M7_TYPE_RALVAZO_HD || _camera.getModel() == M7CameraInfo.M7_TYPE_NB || _camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P)) {
            M7Common.M7Debug(TAG, "ptz is only use for m7 camera");
            return;
        }

        if (_camera.getModel() == M7CameraInfo.M7_TYPE_NB || _useIPForP2P) {
            if (!_hasLogin) {
                M7Common.M7Debug(TAG, "ptz error, no login");
                return;
            }
        } else {
            if (_camera_connect_id == 0 || !_hasLogin) {
                M7Common.M7Debug(TAG, "ptz error, no login");
                return;
            }
        }

        // For the listed device types, and for the one type only with subtype 15, reposition
        // commands are dropped.
        if (direct == M7PtzCtrlInfo.PTZ_TYPE_REPOSITION) {
            if (_camera_device_type == 1414728448
                    || _camera_device_type == 1414728960
                    || _camera_device_type == 1414729984
                    || _camera_device_type == 1414730240
                    || (_camera_device_type == 1414727168 && _camera_subtype_3511 == 15)) {
                return;
            }
        }

        // For the same device types, cruise start and stop are sent with preset 0 and speed 1
        // whatever the caller passed.
        if (direct == M7PtzCtrlInfo.PTZ_CRUISESTART || direct == M7PtzCtrlInfo.PTZ_CRUISESTOP) {
            if (_camera_device_type == 1414728448
                    || _camera_device_type == 1414728960
                    || _camera_device_type == 1414729984
                    || _camera_device_type == 1414730240
                    || (_camera_device_type == 1414727168 && _camera_subtype_3511 == 15)) {
                presetNo = 0;
                speed = 1;
            }
        }

        M7PtzCtrlInfo info = new M7PtzCtrlInfo();
        info.direct = direct;
        info.speed = speed;
        info.presetNo = presetNo;
        // Appends under the same lock the worker uses to remove entries.
        synchronized (_camera_ptz_msg) {
            if (_camera_ptz_msg == null)
                _camera_ptz_msg = new ArrayList<>();
            _camera_ptz_msg.add(info);
        }
    }

    /**
     * Stores the choice on the camera first, so later Vout events and starts use it. The live
     * volume changes only while a player is playing, and a RALVAZO camera that has not logged in
     * only gets the stored flag.
     */
    public void setAudio(boolean single) {
        if (_camera == null)
            return;

        if (single) {
            _camera.setAudio(1);
        } else {
            _camera.setAudio(0);
        }

        if (_camera.getModel() == M7CameraInfo.M7_TYPE_RALVAZO && !_hasLogin)
            return;

        if (vlc_player != null) {
            if (_isPlaying) {
                if (single) {
                    vlc_player.setVolume(100);
                } else {
                    vlc_player.setVolume(0);
                }
            }
        }
    }

    public boolean isMicOn() {
        return _camera_talk_id != 0;
    }

    /**
     * Starting needs a camera without an NVR chip, an NB or NB_P2P model, and a playing stream;
     * otherwise it returns false. The relay path registers this object for talk status callbacks
     * first. Stopping returns true and can be repeated, since each step checks before acting.
     */
    public boolean setMic(boolean on) {
        if (on) {
            if (_camera == null)
                return false;
            if (_camera.getChip_type() == M7NB.M7_CHIP_NVR)
                return false;

            boolean useNBTalkCallback = false;
            if (_camera.getModel() == M7CameraInfo.M7_TYPE_NB || _useIPForP2P) {
                useNBTalkCallback = false;
            } else {
                if (_camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !_useIPForP2P) {
                    useNBTalkCallback = true;
                } else {
                    return false;
                }
            }

            if (!_isPlaying)
                return false;

            M7Common.M7Debug(TAG, "M7NB.startTalk begin");
            if (useNBTalkCallback) {
                M7NB.attachTalkCallbackInstance(this);
            }
            // AJ chips use the encoded credentials and the fixed AJ talk port, HV chips use the
            // port read at login, and others use the camera port. The direct path sends to the LAN
            // address, and the last two arguments pass the callback choice and 5000.
            _camera_talk_id = M7NB.startTalk(_chip_type,
                    _useIPForP2P ? _camera.getP2pip() : _camera.getIp(),
                    (_chip_type == M7NB.M7_CHIP_AJ) ? M7NB.M7_AJ_TALK_PORT : ((_chip_type == M7NB.M7_CHIP_HV) ? _hv_video_port : _camera.getPort()),
                    (_chip_type == M7NB.M7_CHIP_AJ) ? _camera.getUid_enc() : _camera.getUid(),
                    (_chip_type == M7NB.M7_CHIP_AJ) ? _camera.getPwd_enc() : _camera.getPwd(),
                    _audio_type == 0 ? "g711A" : "g711U",
                    0, _camera_connect_id, useNBTalkCallback, 5000);
            if (_camera_talk_id != 0) {
                M7Common.M7Debug(TAG, "M7NB.startTalk ok " + _camera_talk_id);
                // The M7Talk object and its listener are built once and reused by later starts
                // until setMic(false) drops it.
                if (_talk == null) {
                    _talk = new M7Talk(new M7Talk.M7TalkListener() {
                        @Override
                        public int audio(byte[] buffer, int size, long timestamp) {
                            byte[] data;
                            int result = 0;
                            if (_chip_type == M7NB.M7_CHIP_NVR) {
                                result = M7NB.sendTalkData(_chip_type, _camera_talk_id, buffer, size, 97, _talk.getTimestamp());
                                M7Common.M7Debug(TAG, "send talk data " + result);
                                if (result <= 0)
                                    error();
                            } else {
                                data = _audio_type == 0 ? M7NB.PCM2G711A(buffer, size) : M7NB.PCM2G711U(buffer, size);

                                if (data != null) {
                                    result = M7NB.sendTalkData(_chip_type, _camera_talk_id, data, data.length, 97, _talk.getTimestamp());
                                    if (result <= 0)
                                        error();
                                } else {
                                    error();
                                }
                            }
                            return result;
                        }

                        @Override
                        public void stopped() {
                            M7Common.M7Debug(TAG, "talk stopped start");
                            if (_camera_talk_id != 0) {
                                M7NB.stopTalk(_camera_talk_id);
                            }
                            _camera_talk_id = 0;
                            M7Common.M7Debug(TAG, "talk stopped end");
                        }

                        @Override
                        public void error() {
                            M7Common.M7Debug(TAG, "talk error start");

                            if (_camera_talk_id != 0) {
                                M7NB.stopTalk(_camera_talk_id);
                            }
                            _camera_talk_id = 0;
                            if (listener != null)
                                listener.talk_error();
                            M7Common.M7Debug(TAG, "talk error end");
                        }
                    });
                }
                _talk.start();
            } else {
                M7Common.M7Debug(TAG, "start talk error " + _camera_talk_id);
                return false;
            }
        } else {
            M7Common.M7Debug(TAG, "stop mic start");
            if (_talk != null) {
                _talk.stop();
            }
            _talk = null;
            if (_camera_talk_id != 0) {
                M7NB.stopTalk(_camera_talk_id);
            }
            _camera_talk_id = 0;
            M7Common.M7Debug(TAG, "stop mic end");
        }
        return true;
    }

    /**
     * Static entry that M7NB calls with the object registered by attachTalkCallbackInstance. Any
     * audiostatus other than 1 turns the mic off and reports talk_error, and a null operator is
     * ignored.
     */
    public static void talk_callback(Object operator, int audiostatus) {
        if (operator == null)
            return;
        M7CameraConnection conn = (M7CameraConnection) operator;
        M7Common.M7Debug(TAG, "M7NB.talk_callback start " + audiostatus);
        if (audiostatus != 1) {
            conn.setMic(false);
            if (conn.listener != null)
                conn.listener.talk_error();
        }
        M7Common.M7Debug(TAG, "M7NB.talk_callback end");
    }

    /**
     * Dispatches by model. OTHERS and unknown models count as logged in with connect id 0. RALVAZO
     * models use loginCameraST, and when M7_NEED_LOGIN is false a failed ST login still counts as
     * logged in with id 0 and returns true. NB models return loginCameraNB's result.
     */
    public boolean loginCamera() {
        if (_hasLogin)
            return true;

        if (_camera.getModel() == M7CameraInfo.M7_TYPE_OTHERS) {
            _hasLogin = true;
            _camera_connect_id = 0;
        } else if (_camera.getModel() == M7CameraInfo.M7_TYPE_RALVAZO || _camera.getModel() == M7CameraInfo.M7_TYPE_RALVAZO_HD) {
            boolean result;
            result = loginCameraST();
            if (M7_NEED_LOGIN) {
                return result;
            }
            if (result == false) {
                _hasLogin = true;
                _camera_connect_id = 0;
            }
        } else if (_camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P || _camera.getModel() == M7CameraInfo.M7_TYPE_NB) {
            return loginCameraNB();
        } else {
            _hasLogin = true;
            _camera_connect_id = 0;
        }

        return true;
    }

    /**
     * Each step runs only if the previous one succeeded: resolve the address, create the session,
     * log in, read the device type, read the system config for listed types, then read the version
     * and start the heartbeat. Any failure reports its own message, logs out if login had
     * succeeded, and frees the session, leaving the connect id at 0.
     */
    private boolean loginCameraST() {
        if (_hasLogin)
            return true;

        boolean isok = true;
        statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECTING, M7Common.readString(R.string.video_connecting));

        String ip = M7ST.getIPAddress(_camera.getIp());
        if (ip.isEmpty()) {
            M7Common.M7Debug(TAG, "loginST get ip address error");
            statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECT_FAILED, M7Common.readString(R.string.video_connect_failed));
            return false;
        }

        _camera_connect_id = M7ST.initServerInfo(ip, _camera.getPort(), _camera.getUid(), _camera.getPwd());
        if (_camera_connect_id == 0) {
            isok = false;
            M7Common.M7Debug(TAG, "loginST init server info error " + ip + ":" + _camera.getPort() + "/" + _camera_connect_id);
            statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECT_FAILED, M7Common.readString(R.string.video_connect_failed));
        }

        if (isok) {
            int result = M7ST.userLogin(_camera_connect_id);
            // userLogin 1 is a bad user name, 2 a bad password and a negative value a connection
            // failure. 0 and other positive values succeed.
            if (result == 1) {
                isok = false;
                M7Common.M7Debug(TAG, "loginST error ACK_ERROR_NAME");
                statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECT_FAILED, M7Common.readString(R.string.video_userID_error));
            } else if (result == 2) {
                isok = false;
                M7Common.M7Debug(TAG, "loginST error ACK_ERROR_PWD");
                statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECT_FAILED, M7Common.readString(R.string.video_password_error));
            } else if (result < 0) {
                isok = false;
                M7Common.M7Debug(TAG, "loginST error " + result);
                statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECT_FAILED, M7Common.readString(R.string.video_connect_failed));
            } else {
                // Set before the later steps, so the failure cleanup knows to call userLogout.
                _hasLogin = true;
            }
        }

        if (isok) {
            _camera_device_type = M7ST.getDeviceType(_camera_connect_id);
            if (_camera_device_type <= 0) {
                isok = false;
                M7Common.M7Debug(TAG, "loginST get device type error");
                statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECT_FAILED, M7Common.readString(R.string.video_get_device_error));
            }
        }

        if (isok) {
            if (_camera_device_type == 1414727168
                    || _camera_device_type == 1414728448
                    || _camera_device_type == 1414728960
                    || _camera_device_type == 1414729984
                    || _camera_device_type == 1414730240) {
                // The result is cast to M7SysConfigInfo, and null fails the login.
                M7SysConfigInfo config_info = (M7SysConfigInfo) M7ST.getParam(_camera_connect_id, 144);
                if (config_info == null) {
                    isok = false;
                    M7Common.M7Debug(TAG, "loginST get sys config error");
                    statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECT_FAILED, M7Common.readString(R.string.video_get_param_error));
                } else {
                    _camera_subtype_3511 = config_info.sub_type;
                    _camera_channel_no = config_info.channel_num;
                    _camera_probernum_3511 = config_info.prober_num;
                    _camera_outputnum_3511 = config_info.output_num;
                    _camera_ccdenable_3511 = config_info.ccd_enable;
                    // The output count is capped at the prober count, so 4 outputs with 2 probers
                    // becomes 2.
                    if (_camera_outputnum_3511 > _camera_probernum_3511)
                        _camera_outputnum_3511 = _camera_probernum_3511;
                    _camera_serialnum_3511 = config_info.serial_num;
                    // Copies the smallest of the channel count, 16 and the four source lengths.
                    // For example, channel_num 4 with 16-entry sources copies 4 entries, and a
                    // channel_num of 0 or less copies none.
                    int capable_count = Math.min(_camera_channel_no, _camera_capable_3511_m.length);
                    capable_count = Math.min(capable_count, Math.min(config_info.resolv_capable_m.length, config_info.resolv_capable_s.length));
                    capable_count = Math.min(capable_count, Math.min(config_info.resolv_capable_m1.length, config_info.resolv_capable_s1.length));
                    for (int i = 0; i < capable_count; i++) {
                        _camera_capable_3511_m[i] = config_info.resolv_capable_m[i];
                        _camera_capable_3511_s[i] = config_info.resolv_capable_s[i];
                        _camera_capable_3511_m1[i] = config_info.resolv_capable_m1[i];
                        _camera_capable_3511_s1[i] = config_info.resolv_capable_s1[i];
                    }

                    if (config_info.ds_enable_flag == 0)
                        _camera_ratetype_3511 = false;
                    else
                        _camera_ratetype_3511 = true;
                }
            }
        }

        if (isok) {
            M7VersionInfo version_info = M7ST.getVersionInfo(_camera_connect_id);
            if (version_info != null) {
                _camera_limit_d1 = version_info.is_support_d1;
                _camera_version = version_info.version_number;
                _camera_device_type_name = version_info.device_type;
                // Any earlier heartbeat thread is stopped and joined before a new one starts, so
                // only one thread polls this session.
                if (_thrd_camera_heartbeat != null && _thrd_camera_heartbeat.isAlive()) {
                    _thrd_camera_heartbeat_run = false;
                    try {
                        _thrd_camera_heartbeat.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                _thrd_camera_heartbeat = new Thread(cameraHeartbeatHandle);
                _thrd_camera_heartbeat_run = true;
                _thrd_camera_heartbeat.start();
            } else {
                isok = false;
                M7Common.M7Debug(TAG, "loginST get version info error");
                statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECT_FAILED, M7Common.readString(R.string.video_get_version_error));
            }
        }

        if (!isok) {
            if (_hasLogin) {
                M7ST.userLogout(_camera_connect_id);
                _hasLogin = false;
            }

            if (_camera_connect_id != 0)
                M7ST.deinitServerInfo(_camera_connect_id);
            _camera_connect_id = 0;
        }
        return isok;
    }

    /**
     * Tests whether ip:port answers as the camera whose id is camid. An unknown chip type is
     * learned first from /m7.html, and this sets _chip_type even when the result is false. Then
     * the chip-specific info page is read and its serial compared with camid, ignoring case.
     */
    boolean CheckUseIPForP2P_IPOK(String ip, int port, String username, String password, String username_enc, String password_enc, String camid) {
        M7Common.M7Debug(TAG, "CheckUseIPForP2P_IPOK: " + ip + ":" + port + " - " + camid);
        if (_chip_type == M7NB.M7_CHIP_UNKNOWN) {
            String resp = M7NB.getParam(ip, port, username, password, "/m7.html", 500);
            if (resp != null && (resp.contains("HTTP/1.1 200 OK") || resp.contains("HTTP/1.0 200 OK"))) {
                _chip_type = M7NB.getParamIntValue(resp, "chip_type", M7NB.M7_CHIP_UNKNOWN);
                M7Common.M7Debug(TAG, "CheckUseIPForP2P_IPOK m_nChipType is: " + _chip_type);
                // An out-of-range chip type from a 200 reply falls back to AJ.
                if (_chip_type < M7NB.M7_CHIP_MIN || _chip_type > M7NB.M7_CHIP_MAX)
                    _chip_type = M7NB.M7_CHIP_AJ;

                if (_chip_type < M7NB.M7_CHIP_MIN || _chip_type > M7NB.M7_CHIP_MAX)
                    _chip_type = M7NB.M7_CHIP_AJ;
            } else {
                // A "timeout" reply returns false and leaves the chip type unknown, so the next
                // check tries detection again. Any other failure assumes HX.
                if (resp != null && resp.equalsIgnoreCase("timeout")) {
                    M7Common.M7Debug(TAG, "CheckUseIPForP2P_IPOK m_nChipType timeout");
                    return false;
                }
                M7Common.M7Debug(TAG, "CheckUseIPForP2P_IPOK m_nChipType get error: " + resp);
                _chip_type = M7NB.M7_CHIP_HX;
            }
        }

        if (_chip_type == M7NB.M7_CHIP_HV) {
            String resp = M7NB.getParam(ip, port, username, password, "/cgi/sys_get?Group=DeviceInfo", 500);
            if (resp != null && (resp.indexOf("HTTP/1.1 200 OK") >= 0 || resp.indexOf("HTTP/1.0 200 OK") >= 0)) {
                // HV replies need result code 200 inside the XML as well as HTTP 200.
                if (M7NB.GetXmlAttrInt(resp, "result", "code", 0) == 200) {
                    String serialnum = M7NB.GetXmlValue(resp, "SerialNum");
                    if (serialnum != null && serialnum.equalsIgnoreCase(camid)) {
                        return true;
                    }
                }
            }
        } else if (_chip_type == M7NB.M7_CHIP_AJ) {
            // AJ credentials go encoded in the query string, and the serial is read from the
            // oem_sn attribute of info.
            String resp = M7NB.getParam(ip, port, username, password, String.format("/cgi-bin/getinfo?username=%s&password=%s", username_enc, password_enc), 500);
            if (resp != null && (resp.indexOf("HTTP/1.1 200 OK") >= 0 || resp.indexOf("HTTP/1.0 200 OK") >= 0)) {
                String serialnum = M7NB.GetXmlAttr(resp, "info", "oem_sn");
                if (serialnum != null && serialnum.equalsIgnoreCase(camid)) {
                    return true;
                }
            }
        } else if (_chip_type == M7NB.M7_CHIP_HX) {
            M7Common.M7Debug(TAG, "CheckUseIPForP2P_IPOK get camid");
            String resp = M7NB.getParam(ip, port, username, password, "/cgi-bin/hi3510/param.cgi?cmd=getsysinfo", 500);
            if (resp != null && (resp.indexOf("HTTP/1.1 200 OK") >= 0 || resp.indexOf("HTTP/1.0 200 OK") >= 0)) {
                String serialnum = M7NB.getParamStringValue(resp, "devid");
                if (serialnum != null && serialnum.equalsIgnoreCase(camid)) {
                    return true;
                }
            } else if (resp != null && resp.equalsIgnoreCase("timeout")) {
                M7Common.M7Debug(TAG, "CheckUseIPForP2P_IPOK get camid timeout");
            }
        }
        return false;
    }

    /**
     * Checks whether the camera can be reached directly on the local network
     * and sets _useIPForP2P accordingly.
     *
     * @return false only when the P2P server could not be reached
     */
    boolean CheckUseIPForP2P() {
        // The stored LAN address is tried first. Failing that, the code connects through the
        // relay, asks the camera for its current LAN address and ports, and tests that address. A
        // passing test stores the address on the camera and closes the relay connection. Otherwise
        // the relay connect id stays open, and loginCameraNB reuses it.
        _useIPForP2P = false;
        if (!StringUtils.isEmpty(_camera.getP2pip())) {
            if (CheckUseIPForP2P_IPOK(_camera.getP2pip(),
                    _camera.getPort(),
                    _camera.getUid(),
                    _camera.getPwd(),
                    _camera.getUid_enc(),
                    _camera.getPwd_enc(),
                    _camera.getIp())) {

                _useIPForP2P = true;
                return true;
            }
        }

        // The master-server reply is parsed as server:port:chip, so "relay:7000:2" gives server
        // "relay", port 7000 and chip type 2. A positive _p2p_port skips the lookup.
        if (_p2p_port <= 0) {
            M7Common.M7Debug(TAG, "get master server.");
            String msc = M7NB.getMasterServer("p2p-relay.example", 7000, _camera.getIp());
            if (StringUtils.isEmpty(msc)) {
                M7Common.M7Debug(TAG, "get master server failed.");
                return false;
            }

            int p0 = msc.indexOf(":");
            _p2p_server = msc.substring(0, p0);

            int p1 = msc.indexOf(":", p0 + 1);
            _p2p_port = Integer.parseInt(msc.substring(p0 + 1, p1));
            _chip_type = Integer.parseInt(msc.substring(p1 + 1));
            M7Common.M7Debug(TAG, String.format("get master server [%s:%d:%d]", _p2p_server, _p2p_port, _chip_type));
        }

        M7Common.M7Debug(TAG, "connect pnp server.");
        _camera_connect_id = M7NB.initServerInfo("p2p-relay.example", _p2p_server, _p2p_port, _camera.getIp(), 5000, 1);
        M7Common.M7Debug(TAG, String.format("connect pnp server %d.", _camera_connect_id));

        if (_camera_connect_id == 0) {
            M7Common.M7Debug(TAG, "initServerInfo failed: " + _camera_connect_id);
            return false;
        }

        // Relay-side detection falls back to HX for both errors and out-of-range values, while the
        // LAN check falls back to AJ for out-of-range values.
        if (_chip_type == M7NB.M7_CHIP_UNKNOWN) {
            M7Common.M7Debug(TAG, "CheckUseIPForP2P get chip type");
            String resp = M7NB.getParamP2P(_camera_connect_id, _camera.getUid(), _camera.getPwd(), "/m7.html", 5000);
            if (resp != null && (resp.indexOf("HTTP/1.1 200 OK") >= 0 || resp.indexOf("HTTP/1.0 200 OK") >= 0)) {
                _chip_type = M7NB.getParamIntValue(resp, "chip_type", M7NB.M7_CHIP_UNKNOWN);
                M7Common.M7Debug(TAG, "CheckUseIPForP2P m_nChipType is: " + _chip_type);
                if (_chip_type < M7NB.M7_CHIP_MIN || _chip_type > M7NB.M7_CHIP_MAX)
                    _chip_type = M7NB.M7_CHIP_HX;
            } else {
                M7Common.M7Debug(TAG, "CheckUseIPForP2P m_nChipType get error: " + resp);
                _chip_type = M7NB.M7_CHIP_HX;
            }
        }

        if (_chip_type == M7NB.M7_CHIP_HV) {
            // HV takes the address from one page and the HTTP and RTSP ports from a second page,
            // and both need XML code 200.
            String resp = M7NB.getParamP2P(_camera_connect_id, _camera.getUid(), _camera.getPwd(), "/cgi/net_get?Group=AddressInfo", 5000);
            if (resp != null && (resp.indexOf("HTTP/1.1 200 OK") >= 0 || resp.indexOf("HTTP/1.0 200 OK") >= 0)) {
                if (M7NB.GetXmlAttrInt(resp, "result", "code", 0) == 200) {
                    String ip = M7NB.GetXmlValue(resp, "IPAddress");
                    String resp1 = M7NB.getParamP2P(_camera_connect_id, _camera.getUid(), _camera.getPwd(), "/cgi/netport_get?Channel=1&Group=NetPortInfo", 5000);
                    if (resp1 != null && (resp1.indexOf("HTTP/1.1 200 OK") >= 0 || resp1.indexOf("HTTP/1.0 200 OK") >= 0)) {
                        if (M7NB.GetXmlAttrInt(resp1, "result", "code", 0) == 200) {
                            int port = M7NB.GetXmlValueInt(resp1, "HttpPort", 0);
                            int rtspPort = M7NB.GetXmlValueInt(resp1, "RtspPort", 0);
                            // The address found is tested only when the address (ignoring case) or
                            // the port differs from what the camera already stores, since the
                            // stored pair was tried at the start.
                            if (!StringUtils.isEmpty(ip) && !(ip.equalsIgnoreCase(_camera.getP2pip()) && port == _camera.getPort())) {
                                if (CheckUseIPForP2P_IPOK(ip, port, _camera.getUid(), _camera.getPwd(), _camera.getUid_enc(), _camera.getPwd_enc(), _camera.getIp())) {
                                    _useIPForP2P = true;
                                    _camera.setP2pip(ip);
                                    _camera.setPort(port);
                                    _camera.setRtsp(rtspPort);
                                    if (_getP2PRtspUrl) {
                                        // With _getP2PRtspUrl set, the new address is announced
                                        // through a p2pip broadcast carrying the camera object.
                                        M7Event.sendBroadcast(AppContext.getAppContext(), M7Event.EventType.p2pip, "camera", _camera);
                                    }

                                    M7Common.M7Debug(TAG, "CheckUseIPForP2P disconnect");
                                    M7NB.deinitServerInfo(_camera_connect_id);
                                    _camera_connect_id = 0;
                                    M7Common.M7Debug(TAG, "CheckUseIPForP2P disconnect finish");
                                }
                            }
                        }
                    }
                }
            }
        } else if (_chip_type == M7NB.M7_CHIP_AJ) {
            String resp = M7NB.getParamP2P(_camera_connect_id, _camera.getUid(), _camera.getPwd(), String.format("/cgi-bin/network?username=%s&password=%s", _camera.getUid_enc(), _camera.getPwd_enc()), 5000);
            if (resp != null && (resp.indexOf("HTTP/1.1 200 OK") >= 0 || resp.indexOf("HTTP/1.0 200 OK") >= 0)) {
                // The AJ network page counts only when it reports a positive port, and the RTSP
                // port must be positive too.
                if (M7NB.GetXmlAttrInt(resp, "network", "port", 0) > 0) {
                    String ip = M7NB.GetXmlAttr(resp, "network", "ipaddr");
                    int port = M7NB.GetXmlAttrInt(resp, "network", "port", 0);
                    String resp1 = M7NB.getParamP2P(_camera_connect_id, _camera.getUid(), _camera.getPwd(), String.format("/cgi-bin/set_service_port?username=%s&password=%s", _camera.getUid_enc(), _camera.getPwd_enc()), 5000);
                    if (resp1 != null && (resp1.indexOf("HTTP/1.1 200 OK") >= 0 || resp1.indexOf("HTTP/1.0 200 OK") >= 0)) {
                        if (M7NB.GetXmlAttrInt(resp1, "StreamAccess", "rtspport", 0) > 0) {
                            int rtspPort = M7NB.GetXmlAttrInt(resp1, "StreamAccess", "rtspport", 0);
                            if (!StringUtils.isEmpty(ip) && !(ip.equalsIgnoreCase(_camera.getP2pip()) && port == _camera.getPort())) {
                                if (CheckUseIPForP2P_IPOK(ip, port, _camera.getUid(), _camera.getPwd(), _camera.getUid_enc(), _camera.getPwd_enc(), _camera.getIp())) {
                                    _useIPForP2P = true;
                                    _camera.setP2pip(ip);
                                    _camera.setPort(port);
                                    _camera.setRtsp(rtspPort);
                                    if (_getP2PRtspUrl) {
                                        M7Event.sendBroadcast(AppContext.getAppContext(), M7Event.EventType.p2pip, "camera", _camera);
                                    }

                                    M7Common.M7Debug(TAG, "CheckUseIPForP2P disconnect");
                                    M7NB.deinitServerInfo(_camera_connect_id);
                                    _camera_connect_id = 0;
                                    M7Common.M7Debug(TAG, "CheckUseIPForP2P disconnect finish");
                                }
                            }
                        }
                    }
                }
            }
        } else if (_chip_type == M7NB.M7_CHIP_HX) {
            M7Common.M7Debug(TAG, "CheckUseIPForP2P get ip port");
            String resp = M7NB.getParamP2P(_camera_connect_id, _camera.getUid(), _camera.getPwd(), "/cgi-bin/hi3510/param.cgi?cmd=getnetattr&cmd=gethttpport&cmd=getrtspport", 5000);
            M7Common.M7Debug(TAG, "CheckUseIPForP2P get ip port finish");
            if (resp != null && (resp.indexOf("HTTP/1.1 200 OK") >= 0 || resp.indexOf("HTTP/1.0 200 OK") >= 0)) {
                String ip = M7NB.getParamStringValue(resp, "ip");
                int port = M7NB.getParamIntValue(resp, "httpport", 0);
                int rtspPort = M7NB.getParamIntValue(resp, "rtspport", 0);
                if (!StringUtils.isEmpty(ip)) {
                    // An unchanged address is left alone, and the relay connection stays open.
                    if (ip.equalsIgnoreCase(_camera.getP2pip()) && port == _camera.getPort()) {
                        M7Common.M7Debug(TAG, "CheckUseIPForP2P ip not changed");
                    } else {
                        if (CheckUseIPForP2P_IPOK(ip, port, _camera.getUid(), _camera.getPwd(), _camera.getUid_enc(), _camera.getPwd_enc(), _camera.getIp())) {
                            _useIPForP2P = true;
                            _camera.setP2pip(ip);
                            _camera.setPort(port);
                            _camera.setRtsp(rtspPort);
                            if (_getP2PRtspUrl) {
                                M7Event.sendBroadcast(AppContext.getAppContext(), M7Event.EventType.p2pip, "camera", _camera);
                            }

                            M7Common.M7Debug(TAG, "CheckUseIPForP2P disconnect");
                            M7NB.deinitServerInfo(_camera_connect_id);
                            _camera_connect_id = 0;
                            M7Common.M7Debug(TAG, "CheckUseIPForP2P disconnect finish");
                        }
                    }
                }
            }
        }

        // Reaching here means the relay connected, whether or not a LAN address was adopted.
        return true;
    }

    /**
     * On Wi-Fi, NB_P2P first runs CheckUseIPForP2P. If the LAN is chosen, or the model is plain
     * NB, the block at the end handles chip detection, login and the url. Otherwise the relay path
     * runs: master server, connect, chip type, login, chip extras, audio type, stream url and
     * heartbeat. Off Wi-Fi the LAN check is skipped.
     */
    private boolean loginCameraNB() {
        if (_hasLogin)
            return true;

        boolean isok = true;
        statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECTING, M7Common.readString(R.string.video_connecting));

        if (_camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
            //检测内网ip
            if (AppContext.getAppContext().isNetworkWifi()) {
                // false here means the relay could not be reached. A true result can still leave
                // _useIPForP2P false.
                if (!CheckUseIPForP2P()) {
                    statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECT_FAILED, M7Common.readString(R.string.video_connect_failed));
                    _hasLogin = false;
                    return false;
                }
            }

            if (!_useIPForP2P) {
                if (_p2p_port <= 0) {
                    M7Common.M7Debug(TAG, "get master server start.");
                    String msc = M7NB.getMasterServer("p2p-relay.example", 7000, _camera.getIp());
                    M7Common.M7Debug(TAG, "get master server end.");
                    if (StringUtils.isEmpty(msc)) {
                        M7Common.M7Debug(TAG, "get master server failed.");
                        statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECT_FAILED, M7Common.readString(R.string.video_connect_failed));
                        _hasLogin = false;
                        return false;
                    }
                    // After quit() it returns true at once, with _hasLogin still false.
                    if (_quit)
                        return true;
                    int p0 = msc.indexOf(":");
                    _p2p_server = msc.substring(0, p0);

                    int p1 = msc.indexOf(":", p0 + 1);
                    _p2p_port = Integer.parseInt(msc.substring(p0 + 1, p1));
                    _chip_type = Integer.parseInt(msc.substring(p1 + 1));

                    M7Common.M7Debug(TAG, String.format("get master server [%s:%d:%d]", _p2p_server, _p2p_port, _chip_type));
                }

                M7Common.M7Debug(TAG, "connect pnp server start.");
                // An id left open by CheckUseIPForP2P is reused instead of connecting again.
                if (_camera_connect_id == 0) {
                    _camera_connect_id = M7NB.initServerInfo("p2p-relay.example", _p2p_server, _p2p_port, _camera.getIp(), 5000, 1);
                }
                M7Common.M7Debug(TAG, "connect pnp server end.");
                if (_camera_connect_id == 0) {
                    M7Common.M7Debug(TAG, "initServerInfo failed: " + _camera_connect_id);
                    isok = false;
                    statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECT_FAILED, M7Common.readString(R.string.video_connect_failed));
                } else {
                    M7Common.M7Debug(TAG, "initServerInfo ok: " + _camera_connect_id);

                    if (_chip_type == M7NB.M7_CHIP_UNKNOWN) {
                        _chip_type = M7NB.getChipType(_camera, _camera_connect_id, _useIPForP2P);
                    }
                    if (_quit)
                        return true;
                    _hasLogin = M7NB.login(_chip_type, _camera, _camera_connect_id, _useIPForP2P);
                    if (_hasLogin && _chip_type == M7NB.M7_CHIP_HX) {
                        _camera_device_type_name = M7NB.getHXType(_camera, _camera_connect_id, _useIPForP2P);
                        _camera_max_channel = M7NB.getMaxChn(_camera, _camera_connect_id, _useIPForP2P);
                        M7Common.M7Debug(TAG, "cam type is " + _camera_device_type_name);
                    } else if (_hasLogin && _chip_type == M7NB.M7_CHIP_HV) {
                        _hv_video_port = M7NB.getHVVideoPort(_camera, _camera_connect_id, _useIPForP2P);
                        if (_hv_video_port <= 0) {
                            M7Common.M7Debug(TAG, "M7NB login get hx video port error.");
                            _hasLogin = false;
                        }
                    }

                    // The audio type is read even when login failed.
                    _audio_type = M7NB.getAudioType(_camera, _camera_connect_id, _useIPForP2P, _chip_type);
                    if (_hasLogin == false) {
                        isok = false;
                        M7Common.M7Debug(TAG, "M7NB login error.");
                        statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECT_FAILED, M7Common.readString(R.string.video_login_error));
                    }

                    if (isok && _getP2PRtspUrl) {
                        // Up to three attempts to fetch the stream url through the relay; if it is
                        // still empty after all three, the login fails.
                        for (int t = 0; t < 3; t++) {
                            if (_quit)
                                return isok;
                            _stream_url = M7NB.getStreamUrl(_chip_type, _camera_device_type_name, _camera_max_channel, _camera, _camera_connect_id, _useIPForP2P);
                            if (!StringUtils.isEmpty(_stream_url))
                                break;
                        }

                        if (StringUtils.isEmpty(_stream_url)) {
                            isok = false;
                            _hasLogin = false;
                        }
                    }

                    if (isok) {
                        if (_quit)
                            return isok;
                        if (_thrd_camera_heartbeat != null && _thrd_camera_heartbeat.isAlive()) {
                            _thrd_camera_heartbeat_run = false;
                            try {
                                _thrd_camera_heartbeat.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        _thrd_camera_heartbeat = new Thread(cameraHeartbeatHandle);
                        _thrd_camera_heartbeat_run = true;
                        _thrd_camera_heartbeat.start();
                    } else {
                        // On failure the relay connection is freed so the next login connects
                        // again, while _p2p_server and _p2p_port stay cached.
                        if (_camera_connect_id != 0) {
                            M7NB.deinitServerInfo(_camera_connect_id);
                            _camera_connect_id = 0;
                        }
                    }
                }
            }
        }

        // Direct path for plain NB, or NB_P2P reachable on the LAN. The chip type is always read
        // again, the url is built locally by getStreamUrl, and no heartbeat thread is started.
        if (_camera.getModel() == M7CameraInfo.M7_TYPE_NB || _useIPForP2P) {
            _chip_type = M7NB.getChipType(_camera, _camera_connect_id, _useIPForP2P);
            _hasLogin = M7NB.login(_chip_type, _camera, _camera_connect_id, _useIPForP2P);
            if (_hasLogin && _chip_type == M7NB.M7_CHIP_HX) {
                _camera_device_type_name = M7NB.getHXType(_camera, _camera_connect_id, _useIPForP2P);
                _camera_max_channel = M7NB.getMaxChn(_camera, _camera_connect_id, _useIPForP2P);
                M7Common.M7Debug(TAG, "cam type is " + _camera_device_type_name);
            }
            if (_hasLogin && _chip_type == M7NB.M7_CHIP_HV) {
                _hv_video_port = M7NB.getHVVideoPort(_camera, _camera_connect_id, _useIPForP2P);
                if (_hv_video_port <= 0) {
                    M7Common.M7Debug(TAG, "M7NB login get hx video port error.");
                    _hasLogin = false;
                }
            }
            _audio_type = M7NB.getAudioType(_camera, _camera_connect_id, _useIPForP2P, _chip_type);
            if (_hasLogin == false) {
                isok = false;
                statusChanged(M7_CAMERA_STATUS.M7_CAMERA_STATUS_CONNECT_FAILED, M7Common.readString(R.string.video_login_error));
            }
            _stream_url = getStreamUrl();
        }

        return isok;
    }

    /**
     * Blocks until the heartbeat thread sees the cleared flag, about one second at most plus one
     * poll.
     */
    public void stopHeartbeat() {
        if (_thrd_camera_heartbeat != null && _thrd_camera_heartbeat.isAlive()) {
            _thrd_camera_heartbeat_run = false;
            try {
                _thrd_camera_heartbeat.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            _thrd_camera_heartbeat = null;
        }
    }

    /**
     * Frees a relay id without touching any instance state. Ids of 0 or less are ignored.
     */
    public static void logoutCameraNB(long connection_id) {
        if (connection_id > 0) {
            M7NB.deinitServerInfo(connection_id);
        }
    }

    /**
     * Stops the heartbeat before closing the session, so the heartbeat cannot poll a freed id. A
     * relay NB_P2P id goes to M7NB, and any other non-zero id goes to M7ST logout and deinit. All
     * login state is then reset, including the cached relay server and chip type, so the next
     * login detects everything again.
     */
    public boolean logoutCamera() {
        stopHeartbeat();

        if (_camera_connect_id != 0) {
            if (_camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !_useIPForP2P) {
                M7Common.M7Debug(TAG, "deinitServerInfo: " + _camera_connect_id);
                M7NB.deinitServerInfo(_camera_connect_id);
                M7Common.M7Debug(TAG, "deinitServerInfo ok");
            } else {
                M7ST.userLogout(_camera_connect_id);
                M7ST.deinitServerInfo(_camera_connect_id);
            }
            _camera_connect_id = 0;
        }

        _hasLogin = false;

        _useIPForP2P = false;
        _p2p_server = "";
        _p2p_port = 0;
        _chip_type = M7NB.M7_CHIP_UNKNOWN;
        return true;
    }

    public void quit() {
        _quit = true;
    }

    /**
     * Reflects only the login flag, which the heartbeat clears on loss; no network check is made.
     */
    public boolean testCameraConnection() {
        return _hasLogin;
    }

    /**
     * True only when this class started playback and the player reports playing.
     */
    public boolean testCameraPlaying() {
        return _isPlaying && vlc_player != null && vlc_player.isPlaying();
    }

    public int getDeviceType() {
        return _camera_device_type;
    }

    /**
     * Indexes the 16-entry array by the camera's channel, so a channel outside 0 to 15 throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getCapable_3511_m1() {
        return _camera_capable_3511_m1[_camera.getChannel()];
    }

    public void setListener(M7CameraConnectionListener l) {
        listener = l;
    }

    /**
     * Callbacks arrive on whichever thread triggered them: player events, the heartbeat thread
     * through stopVideo, the talk callbacks, or the caller of this class.
     */
    public interface M7CameraConnectionListener {
        /**
         * sstatus is the label from getStatusName, and updateLabel is true for Playing and after
         * stopVideo.
         */
        public void statusChanged(String sstatus, String message, boolean updateLabel);

        public void error();

        public void ended();

        public void timeChanged(long currentTime);

        public void snapshot(String picFile);

        public void lengthChanged(long length);

        public void stopped();

        public void vout();

        public void talk_error();
    }

    /*
     * 搜索摄像头
     */
    public static ArrayList<M7CameraBroadcastInfo> broadcastSearchCamera() {
        // Runs the M7ST search, then the M7NB search, removes duplicates within each list by
        // equals, and appends the lists in that order. Duplicates across the two lists are kept,
        // and a null result adds nothing.
        ArrayList<M7CameraBroadcastInfo> cameras = new ArrayList<>();

        AppException.writeLog("searching st...");
        ArrayList<M7CameraBroadcastInfo> tmp_cameras = M7ST.searchDevice();
        if (tmp_cameras != null) {
            AppException.writeLog("searching st " + tmp_cameras.size());
            // Walking i backwards keeps the remaining indices valid after remove(i). An entry is
            // removed when an equal one sits at any other index, so only the first of a group of
            // equal entries stays. For example, [A,B,A] loses index 2 and becomes [A,B].
            for (int i = tmp_cameras.size() - 1; i >= 0; i--) {
                for (int j = 0; j < tmp_cameras.size(); j++) {
                    if (tmp_cameras.get(i).equals(tmp_cameras.get(j)) && i != j) {
                        tmp_cameras.remove(i);
                        break;
                    }
                }
            }
            cameras.addAll(tmp_cameras);
        }
        AppException.writeLog("searching st end " + cameras.size());
        AppException.writeLog("searching nb...");
        tmp_cameras = M7NB.searchDevice();
        if (tmp_cameras != null) {
            AppException.writeLog("searching nb " + tmp_cameras.size());
            // Same duplicate removal as the M7ST list.
            for (int i = tmp_cameras.size() - 1; i >= 0; i--) {
                for (int j = 0; j < tmp_cameras.size(); j++) {
                    if (tmp_cameras.get(i).equals(tmp_cameras.get(j)) && i != j) {
                        tmp_cameras.remove(i);
                        break;
                    }
                }
            }
            cameras.addAll(tmp_cameras);
        }
        AppException.writeLog("searching nb end " + cameras.size());
        return cameras;
    }

    /*
     * 设置网络
     */
    public static boolean broadcastSetNetwork(M7CameraBroadcastInfo camera) {
        // Manufacturer value 2 selects M7NB and anything else M7ST. Success means the call
        // returned 0.
        if (camera.getMf() == 2) {
            return M7NB.broadcastSetIp(camera) == 0;
        } else {
            return M7ST.broadcastSetIp(camera) == 0;
        }
    }

    /*
     * 恢复默认
     */
    public static boolean broadcastResetDefault(M7CameraBroadcastInfo camera) {
        if (camera.getMf() == 2) {
            // For manufacturer 2 nothing is sent, and the result is true.
            return true;
        } else {
            return M7ST.broadcastDefaultSetting(camera.getIndex()) == 0;
        }
    }

    /*
     * 恢复出厂设置
     */
    public static boolean broadcastResetFactory(M7CameraBroadcastInfo camera) {
        if (camera.getMf() == 2) {
            return M7NB.broadcastFactorySetting(camera.getIndex()) == 0;
        } else {
            return M7ST.broadcastFactorySetting(camera.getIndex()) == 0;
        }
    }

    /*
     * 重启摄像头
     */
    public static boolean broadcastReboot(M7CameraBroadcastInfo camera) {
        if (camera.getMf() == 2) {
            return M7NB.broadcastReboot(camera.getIndex()) == 0;
        } else {
            // For cameras whose manufacturer is not 2, nothing is sent, and the result is true.
            return true;
        }
    }
}
