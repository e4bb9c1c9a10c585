// Stand-in for libVLC-Android's MediaPlayer (org.videolan.libvlc, the app's variant with P2P and snapshot calls): a plain
// renderer that decodes nothing. play() checks that the camera answers at the address (RTSP OPTIONS/DESCRIBE, or an HTTP GET
// of the file, through the relay handle in P2P mode), then reports Playing, the video layout and Vout; a live stream is
// watched until the camera stops answering (EndReached); a file reports its length (mp4 mvhd), TimeChanged while it plays
// (on the main looper's clock) and EndReached at its end. takeSnapshot writes a JPEG frame of the video size. Every event is posted on the main looper.
package org.videolan.libvlc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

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
        volatile OnNewVideoLayoutListener layoutListener;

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

    static final int LIVE_WIDTH = 640, LIVE_HEIGHT = 360, TICK_MS = 500, WATCH_MS = 2000, TIMEOUT_MS = 3000;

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
    private int generation;
    private Media started;
    private boolean file, ended;
    private long length, time;
    private int width, height;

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

    private void post(int type, long value) {
        Event e = new Event(type);
        e.timeChanged = type == Event.TimeChanged ? value : 0;
        e.lengthChanged = type == Event.LengthChanged ? value : 0;
        e.voutCount = type == Event.Vout ? 1 : 0;
        postEvent(e);
    }

    public synchronized void setMedia(Media media) {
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

    public synchronized void play() {
        if (media == null || playing)
            return;
        playing = true;
        if (media == started && file && !ended) {
            post(Event.Playing, 0);
            return;
        }
        started = media;
        ended = false;
        final int gen = ++generation;
        final Media m = media;
        final boolean p2p = p2pMode;
        final long handle = p2pParam;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                render(gen, m, p2p, handle);
            }
        }, "libvlc-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void pause() {
        playing = false;
    }

    public synchronized void stop() {
        generation++;
        started = null;
        playing = false;
        postEvent(new Event(Event.Stopped));
    }

    public synchronized void release() {
        generation++;
        started = null;
        playing = false;
        eventListener = null;
        media = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public synchronized void setPosition(float position) {
        this.position = position;
        if (file && length > 0 && !ended) {
            time = (long) (Math.max(0f, Math.min(1f, position)) * length);
            post(Event.TimeChanged, time);
        }
    }

    public boolean takeSnapshot(int num, String filePath, int width, int height) {
        int w, h;
        synchronized (this) {
            if (!playing || this.width <= 0 || filePath == null)
                return false;
            w = width > 0 ? width : this.width;
            h = height > 0 ? height : this.height;
        }
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(frame);
        Paint p = new Paint();
        for (int i = 0; i < 8; i++) {
            p.setColor(Color.HSVToColor(new float[]{i * 45f, 0.5f, 0.8f}));
            c.drawRect(i * w / 8f, 0, (i + 1) * w / 8f, h, p);
        }
        File f = new File(filePath);
        if (f.getParentFile() != null)
            f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (!frame.compress(Bitmap.CompressFormat.JPEG, 85, out))
                return false;
        } catch (IOException e) {
            return false;
        }
        Event e = new Event(272);
        e.snapshotFile = filePath;
        postEvent(e);
        return true;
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

    private synchronized boolean current(int gen) {
        return gen == generation;
    }

    /** Worker of one play(): open the stream, report it, then watch it (live) or play it out (file). */
    private void render(int gen, Media m, boolean p2p, long handle) {
        String scheme = m.uri.getScheme() == null ? "" : m.uri.getScheme().toLowerCase();
        long len = -1;
        int[] size = {LIVE_WIDTH, LIVE_HEIGHT};
        boolean ok;
        try {
            if (scheme.equals("rtsp")) {
                ok = rtspAnswers(m.uri, p2p, handle);
            } else if (scheme.equals("http")) {
                byte[] body = httpGet(m.uri, p2p, handle);
                ok = body != null;
                len = ok ? mp4(body, size) : -1;
            } else {
                ok = false;
            }
        } catch (IOException e) {
            ok = false;
        }
        synchronized (this) {
            if (gen != generation)
                return;
            if (!ok) {
                playing = false;
                started = null;
                post(Event.EncounteredError, 0);
                return;
            }
            file = len >= 0;
            length = Math.max(len, 0);
            time = 0;
            width = size[0];
            height = size[1];
            synchronized (m) {
                m.tracks.clear();
                m.tracks.add(new Media.VideoTrack(width, height, 1, 1));
            }
            post(Event.Playing, 0);
            final int w = width, h = height;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    IVLCVout.OnNewVideoLayoutListener l = vout.layoutListener;
                    if (l != null && current(gen))
                        l.onNewVideoLayout(vout, w, h, w, h, 1, 1);
                }
            });
            post(Event.Vout, 0);
            if (file)
                post(Event.LengthChanged, length);
        }
        if (file)
            playOut(gen);
        else
            watch(gen, m.uri, p2p, handle);
    }

    /** A file plays out on the main looper's clock: TimeChanged each tick while playing, EndReached at its length. */
    private void playOut(final int gen) {
        mainHandler.postDelayed(new Runnable() {
            long last = SystemClock.uptimeMillis();

            @Override
            public void run() {
                long now = SystemClock.uptimeMillis();
                synchronized (MediaPlayer.this) {
                    if (gen != generation)
                        return;
                    if (playing) {
                        time = Math.min(length, time + now - last);
                        post(Event.TimeChanged, time);
                        if (time >= length) {
                            playing = false;
                            ended = true;
                            post(Event.EndReached, 0);
                            return;
                        }
                    }
                }
                last = now;
                mainHandler.postDelayed(this, TICK_MS);
            }
        }, TICK_MS);
    }

    private void watch(int gen, Uri uri, boolean p2p, long handle) {
        while (sleep(WATCH_MS) && current(gen)) {
            boolean ok;
            try {
                ok = rtspAnswers(uri, p2p, handle);
            } catch (IOException e) {
                ok = false;
            }
            synchronized (this) {
                if (gen != generation)
                    return;
                if (!ok) {
                    playing = false;
                    ended = true;
                    post(Event.EndReached, 0);
                    return;
                }
            }
        }
    }

    private static boolean sleep(int ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private static Socket open(Uri uri, boolean p2p, long handle, String service, int defaultPort) throws IOException {
        if (p2p)
            return m7native.Net.relayConnect(handle, service, TIMEOUT_MS);
        String host = uri.getHost() == null ? "" : uri.getHost();
        if (!host.equals("127.0.0.1") && !host.equalsIgnoreCase("localhost"))
            throw new IOException("not on this machine: " + host);
        Socket s = new Socket();
        s.connect(new InetSocketAddress("127.0.0.1", uri.getPort() > 0 ? uri.getPort() : defaultPort), TIMEOUT_MS);
        s.setSoTimeout(TIMEOUT_MS);
        return s;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                return b.size() > 0 ? b.toString("UTF-8") : null;
            if (c != '\r')
                b.write(c);
        }
        return b.toString("UTF-8");
    }

    private static String location(Uri uri) {
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "") + uri.getEncodedPath();
    }

    /** OPTIONS then DESCRIBE; the camera answers when both get "200". */
    private static boolean rtspAnswers(Uri uri, boolean p2p, long handle) throws IOException {
        try (Socket s = open(uri, p2p, handle, "rtsp", 554)) {
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            String[] methods = {"OPTIONS", "DESCRIBE"};
            for (int i = 0; i < methods.length; i++) {
                out.write((methods[i] + " " + location(uri) + " RTSP/1.0\r\nCSeq: " + (i + 1) + "\r\n"
                        + (i == 1 ? "Accept: application/sdp\r\n" : "") + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                String status = line(in);
                if (status == null || !status.startsWith("RTSP/1.0 200"))
                    return false;
                int body = 0;
                for (String h; (h = line(in)) != null && !h.isEmpty(); )
                    if (h.toLowerCase().startsWith("content-length:"))
                        body = Integer.parseInt(h.substring(15).trim());
                for (int n = 0; n < body && in.read() >= 0; n++) {
                }
            }
            return true;
        }
    }

    /** The file's body, or null when the camera does not answer 200. */
    private static byte[] httpGet(Uri uri, boolean p2p, long handle) throws IOException {
        try (Socket s = open(uri, p2p, handle, "http", 80)) {
            String user = uri.getUserInfo() == null ? "" : uri.getUserInfo();
            s.getOutputStream().write(("GET " + uri.getEncodedPath() + " HTTP/1.1\r\nHost: " + uri.getHost()
                    + "\r\nAuthorization: Basic " + Base64.encodeToString(user.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
            InputStream in = s.getInputStream();
            String status = line(in);
            if (status == null || !status.matches("HTTP/1\\.[01] 200 .*"))
                return null;
            while (true) {
                String h = line(in);
                if (h == null || h.isEmpty())
                    break;
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) >= 0; )
                b.write(buf, 0, n);
            return b.toByteArray();
        }
    }

    /** Length in ms from the mp4's mvhd (0 when it has none); size[] gets the tkhd width and height when present. */
    static long mp4(byte[] data, int[] size) {
        ByteBuffer b = ByteBuffer.wrap(data);
        long ms = 0;
        int end = data.length;
        for (int pos = 0; pos + 8 <= end; ) {
            int boxSize = b.getInt(pos);
            String type = new String(data, pos + 4, 4, StandardCharsets.ISO_8859_1);
            if (boxSize < 8 || pos + boxSize > end)
                break;
            if (type.equals("moov") || type.equals("trak")) {
                end = pos + boxSize;
                pos += 8;
                continue;
            }
            if (type.equals("mvhd")) {
                boolean v1 = data[pos + 8] == 1;
                long scale = b.getInt(pos + (v1 ? 28 : 20)) & 0xffffffffL;
                long duration = v1 ? b.getLong(pos + 32) : b.getInt(pos + 24) & 0xffffffffL;
                ms = scale > 0 ? duration * 1000 / scale : 0;
            } else if (type.equals("tkhd") && b.getInt(pos + boxSize - 8) > 0) {
                size[0] = b.getInt(pos + boxSize - 8) >> 16;
                size[1] = b.getInt(pos + boxSize - 4) >> 16;
            }
            pos += boxSize;
        }
        return ms;
    }
}
