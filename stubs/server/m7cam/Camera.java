// Stand-in for one IP camera on 127.0.0.1: chip-71 (hi3510) HTTP, SD card, snapshot, RTSP, talk-back, ST control port, P2P registration.
package m7cam;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;

public class Camera {
    static final InetAddress LOOP = loop();
    static final int ST_DEVICE_TYPE = 0x54531200;

    interface Handler {
        void run(Socket s) throws IOException;
    }

    public final String id, pin, user, password;
    public final boolean st;
    public final int httpPort, rtspPort, talkPort, stPort;
    final Params params;
    final List<String> ptz = Collections.synchronizedList(new ArrayList<>());
    final AtomicLong talkBytes = new AtomicLong();
    final AtomicInteger reboots = new AtomicInteger();
    final String talkToken = UUID.randomUUID().toString().replace("-", "");
    final List<Socket> talks = new CopyOnWriteArrayList<>();
    final List<AutoCloseable> servers = new ArrayList<>();
    final Map<String, byte[]> sd = new TreeMap<>();
    final Map<String, LocalDateTime> sdTime = new TreeMap<>();
    HttpServer http;
    ExecutorService pool;
    volatile boolean running;
    volatile Socket reg;
    byte[] jpeg, mp4;

    Camera(boolean st, String id, String pin, String user, String password, int httpPort, int rtspPort, int talkPort, int stPort) {
        this.st = st;
        this.id = id;
        this.pin = pin;
        this.user = user;
        this.password = password;
        this.httpPort = httpPort;
        this.rtspPort = rtspPort;
        this.talkPort = talkPort;
        this.stPort = stPort;
        params = new Params(this);
    }

    public static Camera nb(String id, String pin, String user, String password, int httpPort, int rtspPort, int talkPort) {
        return new Camera(false, id, pin, user, password, httpPort, rtspPort, talkPort, 0);
    }

    public static Camera st(String id, String pin, String user, String password, int stPort, int rtspPort, int httpPort) {
        return new Camera(true, id, pin, user, password, httpPort, rtspPort, 0, stPort);
    }

    static InetAddress loop() {
        try {
            return InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    String mac() {
        int h = (id + pin).hashCode();
        return String.format("00:4D:37:%02X:%02X:%02X", (h >> 16) & 0xff, (h >> 8) & 0xff, h & 0xff);
    }

    String model() {
        return st ? "ST-HI3518A" : "MYM7-HX-1080P";
    }

    String ident() {
        return st ? params.value("netattr", "macaddress") : id + pin;
    }

    public synchronized Camera start() throws IOException {
        if (running)
            return this;
        try {
            // a restarted camera keeps its SD card (days counted in the zone of its first start)
            if (jpeg == null)
                makeMedia();
            if (httpPort > 0) {
                pool = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "m7cam-http-" + id);
                    t.setDaemon(true);
                    return t;
                });
                http = HttpServer.create(new InetSocketAddress(LOOP, httpPort), 0);
                http.createContext("/", this::handle);
                http.setExecutor(pool);
                http.start();
            }
            servers.add(serve(rtspPort, this::rtsp));
            if (talkPort > 0)
                servers.add(serve(talkPort, this::talk));
            if (st)
                servers.add(serve(stPort, this::stSession));
            running = true;
            Lan.add(this);
            if (!st)
                daemon(this::register);
            return this;
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    public synchronized void stop() {
        running = false;
        Lan.remove(this);
        close(reg);
        if (http != null)
            http.stop(0);
        if (pool != null)
            pool.shutdownNow();
        http = null;
        for (AutoCloseable s : servers)
            close(s);
        servers.clear();
        dropTalk();
    }

    public List<String> ptzMoves() {
        synchronized (ptz) {
            return new ArrayList<>(ptz);
        }
    }

    public long talkBytes() {
        return talkBytes.get();
    }

    public int reboots() {
        return reboots.get();
    }

    public void dropTalk() {
        for (Socket s : talks)
            close(s);
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "m7cam");
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void close(AutoCloseable c, Thread t) {
        close(c);
        try {
            t.join(2000);
        } catch (InterruptedException e) {
        }
    }

    static void close(AutoCloseable c) {
        try {
            if (c != null)
                c.close();
        } catch (Exception e) {
        }
    }

    static AutoCloseable serve(int port, Handler h) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(LOOP, port));
        Thread t = daemon(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    daemon(() -> {
                        try (s) {
                            h.run(s);
                        } catch (IOException e) {
                        }
                    });
                } catch (IOException e) {
                }
            }
        });
        return () -> close(ss, t);
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                return b.size() > 0 ? b.toString(StandardCharsets.UTF_8) : null;
            if (c != '\r')
                b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    void register() {
        while (running) {
            try (Socket s = new Socket()) {
                String m = System.getProperty("m7.p2p.master", "127.0.0.1:17000");
                s.connect(new InetSocketAddress(LOOP, Integer.parseInt(m.substring(m.lastIndexOf(':') + 1).trim())), 2000);
                reg = s;
                if (!running)
                    break;
                write(s.getOutputStream(), "REG " + id + " " + pin + " 71 " + httpPort + " " + rtspPort + " " + talkPort + "\n");
                if ("OK".equals(line(s.getInputStream())))
                    while (s.getInputStream().read() >= 0) {
                    }
            } catch (IOException e) {
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    void makeMedia() throws IOException {
        // The snapshot is a fixed 640x360 pattern drawn only while jpeg is null, so
        // /tmpfs/snap.jpg, SNAP and every SD image give the same bytes for the life of this
        // object, unlike a live camera whose snapshot is its current frame.
        BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < 8; i++) {
            g.setColor(Color.getHSBColor(i / 8f, 0.5f, 0.8f));
            g.fillRect(i * 80, 0, 80, 360);
        }
        g.setColor(Color.DARK_GRAY);
        g.fillRect(220, 130, 200, 100);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", b);
        jpeg = b.toByteArray();
        // ftyp, then moov with mvhd (timescale 1000, 30 s) and a trak whose tkhd gives 640x360, then 4 KB of mdat
        java.nio.ByteBuffer mp4b = java.nio.ByteBuffer.allocate(24 + 8 + 108 + 8 + 92 + 8 + 4096);
        mp4b.put(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
        mp4b.putInt(8 + 108 + 8 + 92).put("moov".getBytes(StandardCharsets.US_ASCII));
        mp4b.putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(30000);
        mp4b.position(mp4b.position() + 108 - 28);
        mp4b.putInt(8 + 92).put("trak".getBytes(StandardCharsets.US_ASCII));
        mp4b.putInt(92).put("tkhd".getBytes(StandardCharsets.US_ASCII)).putInt(3).putInt(0).putInt(0).putInt(1).putInt(0).putInt(30000);
        mp4b.position(mp4b.position() + 92 - 32 - 8).putInt(640 << 16).putInt(360 << 16);
        mp4b.putInt(8 + 4096).put("mdat".getBytes(StandardCharsets.US_ASCII));
        mp4 = mp4b.array();
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyyMMdd"), d6 = DateTimeFormatter.ofPattern("yyMMdd"),
                hms = DateTimeFormatter.ofPattern("HHmmss");
        for (int d = 1; d <= 2; d++) {
            LocalDate date = LocalDate.now().minusDays(d);
            for (int k = 0; k < 2; k++) {
                LocalDateTime t = date.atTime(9 + 4 * k, 15 * k, 0);
                String dir = "/sd/" + day.format(date) + "/", stamp = d6.format(date) + "_" + hms.format(t) + "_";
                add(dir + "record000/P" + stamp + hms.format(t.plusMinutes(5)) + ".mp4", mp4, t);
                add(dir + "images000/A" + stamp + hms.format(t.plusSeconds(5)) + ".jpg", jpeg, t);
            }
        }
    }

    /** Motion seen: posts an alert with the snapshot, then its short record, to the cloud (setting m7.cloud,
     *  default http://127.0.0.1:18480/) under the camera's id and PIN; answers the alert's id. */
    public String motion() throws IOException {
        String cloud = System.getProperty("m7.cloud", "http://127.0.0.1:18480/");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"message\":\"(\\w+)\"")
                .matcher(post(cloud + "upload?camId=" + id + pin + "&channel=1", jpeg));
        if (!m.find()) {
            throw new IOException("the cloud took no alert");
        }
        post(cloud + "upload?alertId=" + m.group(1), mp4);
        return m.group(1);
    }

    static String post(String url, byte[] body) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    void add(String path, byte[] data, LocalDateTime t) {
        sd.put(path, data);
        sdTime.put(path, t);
    }

    static String row(String href, String name, LocalDateTime t, String size) {
        return "<tr><td><a href=\"" + href + "\">" + name + "</a></td><td>&nbsp;"
                + DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm", Locale.US).format(t) + "</td><td>&nbsp;&nbsp;" + size + "</td></tr>\r\n";
    }

    String listing(String dir) {
        TreeSet<String> children = new TreeSet<>();
        Map<String, LocalDateTime> times = new TreeMap<>();
        for (String p : sd.keySet()) {
            if (!p.startsWith(dir))
                continue;
            String rest = p.substring(dir.length()), child = rest.contains("/") ? rest.substring(0, rest.indexOf('/') + 1) : rest;
            children.add(child);
            times.merge(child, sdTime.get(p), (a, b) -> a.isAfter(b) ? a : b);
        }
        if (children.isEmpty())
            return null;
        StringBuilder b = new StringBuilder("<html><head><title>Index of " + dir + "</title></head><body><h1>Index of " + dir
                + "</h1><table>\r\n");
        if (!dir.equals("/sd/"))
            b.append(row(dir.substring(0, dir.lastIndexOf('/', dir.length() - 2) + 1), "Parent Directory", times.values().iterator().next(), "-"));
        for (String c : children)
            b.append(row(dir + c, c, times.get(c), c.endsWith("/") ? "[DIRECTORY]" : (sd.get(dir + c).length + 1023) / 1024 + "K"));
        return b.append("</table></body></html>\r\n").toString();
    }

    boolean authorized(HttpExchange x) {
        String a = x.getRequestHeaders().getFirst("Authorization");
        return a != null && a.startsWith("Basic ")
                && new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8).equals(user + ":" + password);
    }

    static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            x.getResponseBody().write(body);
    }

    static void reply(HttpExchange x, int code, String text) throws IOException {
        reply(x, code, "text/html", text.getBytes(StandardCharsets.UTF_8));
    }

    void handle(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath(), q = x.getRequestURI().getRawQuery();
            if (path.equals("/m7.html")) {
                reply(x, 200, Params.var("chip_type", "71"));
                return;
            }
            if (!authorized(x)) {
                x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
                reply(x, 401, "401 Unauthorized");
                return;
            }
            switch (path) {
                case "/":
                    reply(x, 200, "<html><body><h1>Camera " + id + "</h1></body></html>");
                    return;
                case "/web.ini":
                    reply(x, 200, "text/plain", ("[vercfg]\r\nm7ver=\"" + model() + "\"\r\n").getBytes(StandardCharsets.UTF_8));
                    return;
                case "/cgi-bin/hi3510/param.cgi":
                    reply(x, 200, "text/plain", params.run(q).getBytes(StandardCharsets.UTF_8));
                    return;
                // PTZ actions are only decoded and appended to ptz for ptzMoves(); nothing moves,
                // and any action, known or not, gets the same success text, unlike a real camera.
                case "/cgi-bin/hi3510/ptzctrl.cgi":
                    for (String p : (q == null ? "" : q).split("&"))
                        if (p.startsWith("-act="))
                            ptz.add(URLDecoder.decode(p.substring(5), StandardCharsets.UTF_8));
                    reply(x, 200, "[Succeed]set ok.\r\n");
                    return;
                case "/cgi-bin/hi3510/sysreboot.cgi":
                    // A reboot request only bumps the counter: the HTTP, RTSP and other servers
                    // keep running and no state is reset, unlike a real reboot, which drops every
                    // connection.
                    reboots.incrementAndGet();
                    reply(x, 200, "[Succeed]set ok.\r\n");
                    return;
                case "/tmpfs/snap.jpg":
                    reply(x, 200, "image/jpeg", jpeg);
                    return;
                default:
                    String list = path.endsWith("/") ? listing(path) : null;
                    if (list != null)
                        reply(x, 200, list);
                    else if (sd.containsKey(path))
                        reply(x, 200, path.endsWith(".jpg") ? "image/jpeg" : "video/mp4", sd.get(path));
                    else
                        reply(x, 404, "404 Not Found");
            }
        }
    }

    /**
     * Every request gets 200 OK, whatever its method or URL; SETUP, PLAY and TEARDOWN get only
     * "Session: 1" and no RTP is ever sent, unlike a standard RTSP server, which streams media
     * after PLAY.
     */
    void rtsp(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        for (String first; (first = line(in)) != null; ) {
            if (first.isEmpty())
                continue;
            String cseq = "0", body = "", head = "RTSP/1.0 200 OK\r\n";
            for (String h; (h = line(in)) != null && !h.isEmpty(); )
                if (h.toLowerCase().startsWith("cseq:"))
                    cseq = h.substring(5).trim();
            if (first.startsWith("OPTIONS"))
                head += "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n";
            else if (first.startsWith("DESCRIBE")) {
                body = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=" + id + "\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\n"
                        + "a=rtpmap:96 H264/90000\r\na=control:track1\r\n";
                head += "Content-Type: application/sdp\r\nContent-Length: " + body.length() + "\r\n";
            } else
                head += "Session: 1\r\n";
            write(s.getOutputStream(), head + "CSeq: " + cseq + "\r\n\r\n" + body);
        }
    }

    void talk(Socket s) throws IOException {
        String[] h = String.valueOf(line(s.getInputStream())).split(" ");
        if (h.length < 2 || !h[0].equals("TALK") || !h[1].equals(talkToken))
            return;
        talks.add(s);
        try {
            byte[] b = new byte[4096];
            // Talk-back audio is only counted into talkBytes and discarded; nothing is played,
            // unlike a real camera speaker.
            for (int n; (n = s.getInputStream().read(b)) >= 0; )
                talkBytes.addAndGet(n);
        } finally {
            talks.remove(s);
        }
    }

    static String enc(String v) {
        return URLEncoder.encode(v, StandardCharsets.UTF_8);
    }

    void stSession(Socket s) throws IOException {
        boolean in = false;
        for (String l; (l = line(s.getInputStream())) != null; ) {
            String[] a = l.split(" ");
            String r;
            if (a[0].equals("LOGIN") && a.length == 3) {
                r = !URLDecoder.decode(a[1], StandardCharsets.UTF_8).equals(user) ? "r=1"
                        : !URLDecoder.decode(a[2], StandardCharsets.UTF_8).equals(password) ? "r=2" : "r=0";
                in = r.equals("r=0");
            } else if (a[0].equals("PING"))
                r = "r=1";
            else if (!in)
                r = "r=-1";
            else if (a[0].equals("LOGOUT")) {
                in = false;
                r = "r=0";
            } else if (a[0].equals("DEVTYPE"))
                r = "r=0 type=" + ST_DEVICE_TYPE;
            else if (a[0].equals("SYSINFO"))
                r = "r=0 dev_type=" + ST_DEVICE_TYPE + " sub_type=0 channel_num=1 prober_num=1 output_num=1 ccd_enable=0 serial_num=1"
                        + " ds_enable_flag=1 resolv_capable_m=1 resolv_capable_s=1 resolv_capable_m1=1 resolv_capable_s1=1";
            else if (a[0].equals("VERSION"))
                r = "r=0 version_number=" + enc(params.value("sysinfo", "softVersion")) + " version_date=2020-01-01 device_type=" + enc(model())
                        + " device_serial_no=" + enc(id) + " server_type=" + ST_DEVICE_TYPE + " sub_type=0 is_support_d1=1 is_support_wifi=0";
            else if (a[0].equals("PTZ") && a.length == 6) {
                ptz.add("st " + a[1] + " " + a[5]);
                r = "r=0";
            } else if (a[0].equals("SNAP")) {
                write(s.getOutputStream(), "r=0 len=" + jpeg.length + "\n");
                s.getOutputStream().write(jpeg);
                continue;
            } else
                r = "r=-1";
            write(s.getOutputStream(), r + "\n");
        }
    }

    String[] net(String field) {
        switch (field) {
            case "ip_addr": return new String[]{"netattr", "ip"};
            case "net_mask": return new String[]{"netattr", "netmask"};
            case "gw_addr": return new String[]{"netattr", "gateway"};
            case "fdns": return new String[]{"netattr", "fdnsip"};
            case "sdns": return new String[]{"netattr", "sdnsip"};
            case "dhcp": return new String[]{"netattr", "dhcpflag"};
            case "ddns": return new String[]{"netattr", "ddnsflag"};
            case "web_port": return new String[]{"httpport", "httpport"};
            case "port_no": return st ? new String[]{"stport", "stport"} : new String[]{"rtspport", "rtspport"};
            default: return null;
        }
    }

    String broadcastInfo() {
        StringBuilder b = new StringBuilder();
        for (String f : new String[]{"ip_addr", "net_mask", "gw_addr", "fdns", "sdns", "dhcp", "ddns", "web_port", "port_no"})
            b.append(f).append('=').append(params.value(net(f)[0], net(f)[1])).append('\n');
        return b.append("cam_id=").append(st ? id : id + pin).append("\ndevice_type=").append(model()).append("\nvendor=")
                .append(st ? "ST" : "HX").append("\nmac_addr=").append(params.value("netattr", "macaddress")).append("\nversion_no=")
                .append(params.value("sysinfo", "softVersion")).append("\nserver_type=").append(st ? ST_DEVICE_TYPE : 0)
                .append("\nsub_type=0\nmf=").append(st ? 0 : 2).append('\n').toString();
    }

    boolean applyNet(Map<String, String> fields) {
        fields.forEach((k, v) -> {
            if (net(k) != null)
                params.set(net(k)[0], net(k)[1], v);
        });
        return true;
    }

    boolean lanCommand(String action) {
        // As with the HTTP reboot, a LAN REBOOT only bumps the counter and the camera keeps
        // serving, unlike a real device.
        if (action.equals("REBOOT"))
            reboots.incrementAndGet();
        else if (action.equals("FACTORY") || action.equals("DEFAULT"))
            params.reset(action.equals("FACTORY"));
        else
            return false;
        return true;
    }
}
