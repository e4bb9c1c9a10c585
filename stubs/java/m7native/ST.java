// Java side of the stand-in for libm7-c.so: the M7ST natives, a line protocol over TCP to the ST camera stand-in, and LAN search.
package m7native;

import com.ralvazo.m7.data.M7CameraBroadcastInfo;
import com.ralvazo.m7.data.M7PtzCtrlInfo;
import com.ralvazo.m7.data.M7SysConfigInfo;
import com.ralvazo.m7.data.M7VersionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ST {
    static class Conn {
        Socket socket;
        String user, pwd;
    }

    static final Map<Long, Conn> conns = new ConcurrentHashMap<>();
    static final AtomicLong ids = new AtomicLong();

    public static int init() {
        return 0;
    }

    public static int deinit() {
        for (Long h : new ArrayList<>(conns.keySet()))
            deinitServerInfo(h);
        return 0;
    }

    public static String getIPAddress(String domain) {
        return Net.resolve(domain);
    }

    public static ArrayList<M7CameraBroadcastInfo> searchDevice() {
        return Lan.search("ST");
    }

    public static int broadcastSetIp(M7CameraBroadcastInfo info) {
        return Lan.setIp("ST", info);
    }

    public static int broadcastDefaultSetting(int index) {
        return Lan.command("ST", "DEFAULT", index);
    }

    public static int broadcastFactorySetting(int index) {
        return Lan.command("ST", "FACTORY", index);
    }

    public static long initServerInfo(String ip, int port, String uid, String pwd) {
        try {
            Conn c = new Conn();
            c.socket = Net.connect(ip, port, 3000);
            c.user = uid;
            c.pwd = pwd;
            long id = ids.incrementAndGet();
            conns.put(id, c);
            return id;
        } catch (Exception e) {
            return 0;
        }
    }

    public static int deinitServerInfo(long h) {
        Conn c = conns.remove(h);
        if (c != null)
            Net.close(c.socket);
        return 0;
    }

    static Map<String, String> ask(long h, String line, File file) {
        Conn c = conns.get(h);
        if (c == null)
            return null;
        synchronized (c) {
            try {
                c.socket.setSoTimeout(5000);
                Net.send(c.socket, line);
                Map<String, String> r = new HashMap<>();
                for (String t : Net.readLine(c.socket).split(" ")) {
                    int q = t.indexOf('=');
                    if (q > 0)
                        r.put(t.substring(0, q), URLDecoder.decode(t.substring(q + 1), "UTF-8"));
                }
                if (file != null && "0".equals(r.get("r"))) {
                    byte[] b = c.socket.getInputStream().readNBytes(Integer.parseInt(r.get("len")));
                    try (FileOutputStream o = new FileOutputStream(file)) {
                        o.write(b);
                    }
                }
                return r;
            } catch (Exception e) {
                return null;
            }
        }
    }

    static int result(Map<String, String> r, String key) {
        return r == null ? -1 : NB.toInt(r.get(key), -1);
    }

    static <T> T fill(T o, Map<String, String> r) {
        if (r == null || !"0".equals(r.get("r")))
            return null;
        for (Map.Entry<String, String> e : r.entrySet()) {
            try {
                Field f = o.getClass().getField(e.getKey());
                String v = e.getValue();
                if (f.getType() == int.class)
                    f.setInt(o, Integer.parseInt(v));
                else if (f.getType() == char.class)
                    f.setChar(o, (char) Integer.parseInt(v));
                else if (f.getType() == String.class)
                    f.set(o, v);
                else if (f.getType() == char[].class) {
                    char[] a = (char[]) f.get(o);
                    String[] p = v.split(",");
                    for (int i = 0; i < Math.min(a.length, p.length); i++)
                        a[i] = (char) Integer.parseInt(p[i].trim());
                }
            } catch (Exception x) {
            }
        }
        return o;
    }

    public static int userLogin(long h) {
        Conn c = conns.get(h);
        return c == null ? -1 : result(ask(h, "LOGIN " + NB.urlEncode(c.user) + " " + NB.urlEncode(c.pwd), null), "r");
    }

    public static int userLogout(long h) {
        return result(ask(h, "LOGOUT", null), "r");
    }

    public static int getHeartbeatStatus(long h) {
        return result(ask(h, "PING", null), "r") == 1 ? 1 : 0;
    }

    public static int getDeviceType(long h) {
        return result(ask(h, "DEVTYPE", null), "type");
    }

    public static Object getParam(long h, int req) {
        if (req != 144)
            return null;
        try {
            Constructor<M7SysConfigInfo> k = M7SysConfigInfo.class.getDeclaredConstructor();
            k.setAccessible(true);
            return fill(k.newInstance(), ask(h, "SYSINFO", null));
        } catch (Exception e) {
            return null;
        }
    }

    public static M7VersionInfo getVersionInfo(long h) {
        return fill(new M7VersionInfo(), ask(h, "VERSION", null));
    }

    public static int ptzControl(long h, int direct, M7PtzCtrlInfo info) {
        if (info == null)
            return -1;
        return result(ask(h, "PTZ " + direct + " " + info.speed + " " + info.presetNo + " " + info.channel + " " + info.param, null), "r");
    }

    public static int downloadPicture(long h, int channel, String path) {
        File f = new File(path == null ? "" : path);
        return result(ask(h, "SNAP " + channel, f), "r") == 0 && f.isFile() ? 0 : -1;
    }
}
