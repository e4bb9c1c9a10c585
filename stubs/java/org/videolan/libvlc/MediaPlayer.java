// Stand-in for libVLC-Android's MediaPlayer (org.videolan.libvlc, the app's variant with P2P and snapshot calls): keeps the play state and posts events on the main looper; nothing is decoded yet.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

public class MediaPlayer {
    public static class Event {
        public static final int Playing = 1;
        public static final int Stopped = 2;
        public static final int EndReached = 3;
        public static final int EncounteredError = 4;
        public static final int TimeChanged = 5;
        public static final int LengthChanged = 6;
        public static final int Vout = 7;
        public static final int SnapshotTaken = 272;

        public int type;
        long timeChanged;
        long lengthChanged;
        int voutCount;
        String snapshotFile;

        Event(int type) {
            this.type = type;
        }

        public long getTimeChanged() {
            return timeChanged;
        }

        public long getLengthChanged() {
            return lengthChanged;
        }

        public int getVoutCount() {
            return voutCount;
        }

        public String getSnapshotFile() {
            return snapshotFile;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private class VideoOutput implements IVLCVout {
        Surface surface;
        SurfaceHolder surfaceHolder;
        OnNewVideoLayoutListener layoutListener;

        @Override
        public void setVideoSurface(Surface surface, SurfaceHolder surfaceHolder) {
            this.surface = surface;
            this.surfaceHolder = surfaceHolder;
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            layoutListener = onNewVideoLayoutListener;
        }

        @Override
        public void detachViews() {
            layoutListener = null;
        }
    }

    final LibVLC libVLC;
    final VideoOutput vout = new VideoOutput();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile EventListener eventListener;
    private Media media;
    private volatile boolean playing;
    boolean p2pMode;
    long p2pParam;
    int volume = 100;
    float position;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    void postEvent(final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener listener = eventListener;
                if (listener != null) {
                    listener.onEvent(event);
                }
            }
        });
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public boolean hasMedia() {
        return media != null;
    }

    public Media getMedia() {
        return media;
    }

    public void setP2PMode(boolean enabled) {
        p2pMode = enabled;
    }

    public void setP2PParam(long connectId) {
        p2pParam = connectId;
    }

    public void setP2PCallbacks() {
    }

    public void setP2PHTTPCallbacks() {
    }

    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void play() {
        playing = true;
        postEvent(new Event(Event.Playing));
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
        postEvent(new Event(Event.Stopped));
    }

    public void release() {
        playing = false;
        eventListener = null;
        media = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public boolean takeSnapshot(int num, String filePath, int width, int height) {
        return false;
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        Media m = media;
        if (m == null) {
            return null;
        }
        for (int i = 0; i < m.getTrackCount(); i++) {
            Media.Track track = m.getTrack(i);
            if (track instanceof Media.VideoTrack) {
                return (Media.VideoTrack) track;
            }
        }
        return null;
    }
}
