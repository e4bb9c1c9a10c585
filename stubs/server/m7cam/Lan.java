// Stand-in for the cameras' LAN discovery: answers search and set-IP/reboot/default/factory broadcasts over UDP on 127.0.0.1.
package m7cam;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class Lan {
    static final List<Camera> cams = new CopyOnWriteArrayList<>();
    static DatagramSocket sock;
    static Thread thread;

    static synchronized void add(Camera c) throws IOException {
        if (sock == null) {
            String t = System.getProperty("m7.lan.search", "127.0.0.1:17001").split(",")[0];
            DatagramSocket s = new DatagramSocket(new InetSocketAddress(Camera.LOOP, Integer.parseInt(t.substring(t.lastIndexOf(':') + 1).trim())));
            sock = s;
            thread = Camera.daemon(() -> serve(s));
        }
        cams.add(c);
    }

    static synchronized void remove(Camera c) {
        cams.remove(c);
        if (cams.isEmpty() && sock != null) {
            Camera.close(sock, thread);
            sock = null;
        }
    }

    static void send(DatagramSocket s, DatagramPacket to, String msg) throws IOException {
        byte[] b = msg.getBytes(StandardCharsets.UTF_8);
        s.send(new DatagramPacket(b, b.length, to.getSocketAddress()));
    }

    static void serve(DatagramSocket s) {
        byte[] buf = new byte[8192];
        while (!s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                String[] lines = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split("\n");
                String[] h = lines[0].split(" ");
                Map<String, String> f = new HashMap<>();
                for (int i = 1; i < lines.length; i++)
                    if (lines[i].indexOf('=') > 0)
                        f.put(lines[i].substring(0, lines[i].indexOf('=')), lines[i].substring(lines[i].indexOf('=') + 1));
                for (Camera c : cams) {
                    if (h.length < 2 || c.st != h[1].equals("ST"))
                        continue;
                    if (h[0].equals("M7SEARCH"))
                        send(s, p, "M7CAM\n" + c.broadcastInfo());
                    else if (h.length > 2 && c.ident().equalsIgnoreCase(h[h.length - 1])
                            && (h[0].equals("M7SETIP") ? c.applyNet(f) : h[0].equals("M7CMD") && c.lanCommand(h[2])))
                        send(s, p, "M7OK");
                }
                send(s, p, "M7END");
            } catch (IOException e) {
            }
        }
    }
}
