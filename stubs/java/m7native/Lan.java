// Java side of the stand-in for libm7-nb.so / libm7-c.so: LAN search and broadcast commands over UDP to the cameras at m7.lan.search.
package m7native;

import com.ralvazo.m7.data.M7CameraBroadcastInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Lan {
    static final Map<String, List<String>> last = new ConcurrentHashMap<>();

    static List<String> exchange(String msg) {
        List<String> got = new ArrayList<>();
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0))) {
            byte[] b = msg.getBytes(StandardCharsets.UTF_8);
            int open = 0;
            for (String t : System.getProperty("m7.lan.search", "127.0.0.1:17001").split(",")) {
                int c = t.lastIndexOf(':');
                if (c > 0 && "127.0.0.1".equals(Net.resolve(t.substring(0, c)))) {
                    s.send(new DatagramPacket(b, b.length, s.getLocalAddress(), Integer.parseInt(t.substring(c + 1).trim())));
                    open++;
                }
            }
            long end = System.currentTimeMillis() + 1500;
            byte[] buf = new byte[8192];
            while (open > 0 && System.currentTimeMillis() < end) {
                s.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                String r = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (r.startsWith("M7END"))
                    open--;
                else
                    got.add(r);
            }
        } catch (SocketTimeoutException e) {
        } catch (Exception e) {
        }
        return got;
    }

    static String ident(String kind, M7CameraBroadcastInfo info) {
        return "NB".equals(kind) ? info.getCam_id() : info.getMac_addr();
    }

    static ArrayList<M7CameraBroadcastInfo> search(String kind) {
        ArrayList<M7CameraBroadcastInfo> list = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (String r : exchange("M7SEARCH " + kind)) {
            if (!r.startsWith("M7CAM\n"))
                continue;
            M7CameraBroadcastInfo info = new M7CameraBroadcastInfo();
            for (String line : r.substring(6).split("\n")) {
                int q = line.indexOf('=');
                try {
                    Field f = M7CameraBroadcastInfo.class.getDeclaredField(line.substring(0, Math.max(q, 0)));
                    f.setAccessible(true);
                    f.set(info, f.getType() == int.class ? (Object) Integer.valueOf(line.substring(q + 1).trim()) : line.substring(q + 1));
                } catch (Exception e) {
                }
            }
            info.setIndex(list.size());
            list.add(info);
            ids.add(ident(kind, info));
        }
        last.put(kind, ids);
        return list;
    }

    static int setIp(String kind, M7CameraBroadcastInfo info) {
        if (info == null)
            return -1;
        StringBuilder b = new StringBuilder("M7SETIP " + kind + " " + ident(kind, info) + "\n");
        for (Field f : M7CameraBroadcastInfo.class.getDeclaredFields()) {
            try {
                f.setAccessible(true);
                if (!Modifier.isStatic(f.getModifiers()) && f.get(info) != null)
                    b.append(f.getName()).append('=').append(f.get(info)).append('\n');
            } catch (Exception e) {
            }
        }
        return exchange(b.toString()).contains("M7OK") ? 0 : -1;
    }

    static int command(String kind, String action, int index) {
        List<String> ids = last.get(kind);
        if (ids == null || index < 0 || index >= ids.size())
            return -1;
        return exchange("M7CMD " + kind + " " + action + " " + ids.get(index)).contains("M7OK") ? 0 : -1;
    }
}
