// Java side of the stand-in for libm7-nb.so: talk-back to the camera's talk endpoint, and the callback when the camera drops it.
package m7native;

import com.ralvazo.m7.common.M7CameraConnection;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class Talk {
    static volatile Object callback;
    static final Map<Long, Talk> talks = new ConcurrentHashMap<>();
    static final AtomicLong ids = new AtomicLong();

    final Socket socket;
    volatile boolean stopped, broken;

    Talk(Socket socket) {
        this.socket = socket;
    }

    static long start(String host, int port, String user, String pwd, String codec, long h, boolean onDev, int to) {
        try {
            String cmd = "/cgi-bin/hi3510/param.cgi?cmd=gettalkattr&-codec=" + codec;
            String r = Net.text(Net.http(onDev ? Net.relayConnect(h, "http", to) : Net.connect(host, port, to),
                    host + ":" + port, user, pwd, cmd, to));
            String token = NB.getParamStringValue(r, "talktoken");
            if (!r.startsWith("HTTP/1.1 200 ") || token.isEmpty())
                return 0;
            Socket s = onDev ? Net.relayConnect(h, "talk", to) : Net.connect(host, NB.getParamIntValue(r, "talkport", 0), to);
            s.getOutputStream().write(("TALK " + token + " " + codec + "\n").getBytes(StandardCharsets.UTF_8));
            s.setSoTimeout(0);
            Talk t = new Talk(s);
            long id = ids.incrementAndGet();
            talks.put(id, t);
            Thread w = new Thread(t::watch, "m7-talk-" + id);
            w.setDaemon(true);
            w.start();
            return id;
        } catch (Exception e) {
            return 0;
        }
    }

    void watch() {
        try {
            while (socket.getInputStream().read() >= 0) {
            }
        } catch (IOException e) {
        }
        broken = true;
        Object cb = callback;
        if (!stopped && cb != null)
            M7CameraConnection.talk_callback(cb, 0);
    }

    static int send(long id, byte[] data, int len) {
        Talk t = talks.get(id);
        if (t == null || t.broken || data == null)
            return -1;
        try {
            t.socket.getOutputStream().write(data, 0, Math.max(0, Math.min(len, data.length)));
            return len;
        } catch (IOException e) {
            t.broken = true;
            return -1;
        }
    }

    static void stop(long id) {
        Talk t = talks.remove(id);
        if (t != null) {
            t.stopped = true;
            Net.close(t.socket);
        }
    }
}
