// Stand-in for the P2P master server and relay: cameras register, the app looks a camera up by id + PIN, and sessions are relayed to it.
package m7cam;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Master {
    static class Reg {
        String key;
        int chip, http, rtsp, talk;
    }

    final int port;
    final AutoCloseable server;
    final Map<String, Reg> regs = new ConcurrentHashMap<>();
    final Map<String, Reg> tokens = new ConcurrentHashMap<>();
    final List<Socket> open = new CopyOnWriteArrayList<>();

    Master(int port) throws IOException {
        this.port = port;
        server = Camera.serve(port, this::session);
    }

    public static Master start(int port) throws IOException {
        return new Master(port);
    }

    public void stop() {
        Camera.close(server);
        for (Socket s : open)
            Camera.close(s);
    }

    void session(Socket s) throws IOException {
        open.add(s);
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[] a = String.valueOf(Camera.line(in)).split(" ");
            Reg r = a.length > 1 ? regs.get(a[1].toUpperCase()) : null;
            if (a[0].equals("REG") && a.length == 7) {
                r = new Reg();
                r.key = (a[1] + a[2]).toUpperCase();
                r.chip = Integer.parseInt(a[3]);
                r.http = Integer.parseInt(a[4]);
                r.rtsp = Integer.parseInt(a[5]);
                r.talk = Integer.parseInt(a[6]);
                regs.put(r.key, r);
                Camera.write(out, "OK\n");
                try {
                    while (in.read() >= 0) {
                    }
                } finally {
                    regs.remove(r.key, r);
                }
            } else if (a[0].equals("LOOKUP"))
                Camera.write(out, r == null ? "ERR\n" : "127.0.0.1:" + port + ":" + r.chip + "\n");
            else if (a[0].equals("OPEN") && r != null) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, r);
                Camera.write(out, "OK " + token + "\n");
                try {
                    for (String l; (l = Camera.line(in)) != null; )
                        Camera.write(out, l.equals("PING") && regs.get(r.key) == r ? "PONG\n" : "GONE\n");
                } finally {
                    tokens.remove(token);
                }
            } else if (a[0].equals("CONNECT") && a.length == 3 && (r = tokens.get(a[1])) != null && regs.get(r.key) == r) {
                int p = a[2].equals("http") ? r.http : a[2].equals("rtsp") ? r.rtsp : a[2].equals("talk") ? r.talk : 0;
                try (Socket c = new Socket()) {
                    c.connect(new InetSocketAddress(Camera.LOOP, p), 3000);
                    Camera.write(out, "OK\n");
                    Thread t = new Thread(() -> copy(c, s));
                    t.setDaemon(true);
                    t.start();
                    copy(s, c);
                    t.join();
                } catch (InterruptedException e) {
                }
            } else
                Camera.write(out, "ERR\n");
        } finally {
            open.remove(s);
        }
    }

    static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
        }
        try {
            to.shutdownOutput();
        } catch (IOException e) {
        }
    }
}
