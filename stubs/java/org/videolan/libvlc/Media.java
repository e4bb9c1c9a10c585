// Stand-in for libVLC-Android's Media (org.videolan.libvlc): a location and the tracks found in it.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    final LibVLC libVLC;
    final Uri uri;
    final List<Track> tracks = new ArrayList<Track>();
    boolean hwDecoderEnabled = true;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
    }

    public void release() {
    }

    public synchronized int getTrackCount() {
        return tracks.size();
    }

    public synchronized Track getTrack(int index) {
        return index >= 0 && index < tracks.size() ? tracks.get(index) : null;
    }

    public abstract static class Track {
        public static class Type {
            public static final int Video = 1;
        }

        public int type;

        Track(int type) {
            this.type = type;
        }
    }

    public static class VideoTrack extends Track {
        public int width;
        public int height;
        public int sarNum;
        public int sarDen;

        VideoTrack(int width, int height, int sarNum, int sarDen) {
            super(Type.Video);
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
        }
    }
}
