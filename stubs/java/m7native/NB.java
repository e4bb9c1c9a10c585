// Java side of the stand-in for libm7-nb.so: the M7NB natives (reply parsers, camera HTTP, P2P relay, LAN, talk, G.711).
package m7native;

import com.ralvazo.m7.data.M7CameraBroadcastInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NB {
    public static void init(int lvl) {
    }

    public static void deinit() {
        for (Long h : new ArrayList<>(Net.sessions.keySet()))
            Net.close(h);
    }

    static int toInt(String v, int def) {
        v = unquote(v);
        try {
            return Integer.parseInt(v.startsWith("+") ? v.substring(1) : v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String unquote(String v) {
        v = v == null ? "" : v.trim();
        return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
    }

    static List<Integer> numbers(String v) {
        List<Integer> r = new ArrayList<>();
        Matcher m = Pattern.compile("\\d{1,9}").matcher(v == null ? "" : v);
        while (m.find())
            r.add(Integer.parseInt(m.group()));
        return r;
    }

    public static int versionLaterThan(String ver1, String ver2) {
        List<Integer> a = numbers(ver1), b = numbers(ver2);
        for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
            int x = i < a.size() ? a.get(i) : 0, y = i < b.size() ? b.get(i) : 0;
            if (x != y)
                return x > y ? 1 : -1;
        }
        return 0;
    }

    public static int getCamType(String softVersion) {
        List<Integer> n = numbers(softVersion);
        int t = n.isEmpty() ? 0 : n.get(n.size() - 1);
        return (t >= 16 && t <= 19) || (t >= 32 && t <= 34) ? t : 0;
    }

    public static String GetIniValue(String content, String section, String key) {
        boolean in = false;
        for (String line : (content == null ? "" : content).split("\r?\n")) {
            String t = line.trim();
            int q = t.indexOf('=');
            if (t.startsWith("["))
                in = t.equalsIgnoreCase("[" + section + "]");
            else if (in && q > 0 && t.substring(0, q).trim().equals(key))
                return t.substring(q + 1);
        }
        return "";
    }

    static int tag(String c, String node, int from) {
        for (int i = c.indexOf("<" + node, from); i >= 0; i = c.indexOf("<" + node, i + 1)) {
            int j = i + node.length() + 1;
            if (j < c.length() && " \t\r\n>/".indexOf(c.charAt(j)) >= 0)
                return i;
        }
        return -1;
    }

    static String text(String c, int i, String node) {
        int gt = c.indexOf('>', i);
        int end = gt < 0 ? -1 : c.indexOf("</" + node + ">", gt);
        return end < 0 || c.charAt(gt - 1) == '/' ? "" : c.substring(gt + 1, end).trim();
    }

    static String attr(String c, int i, String name) {
        int gt = c.indexOf('>', i);
        Matcher m = Pattern.compile("\\s" + Pattern.quote(name) + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')")
                .matcher(c.substring(i, gt < 0 ? c.length() : gt));
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : "";
    }

    public static String GetXmlValue(String content, String node) {
        int i = content == null ? -1 : tag(content, node, 0);
        return i < 0 ? "" : text(content, i, node);
    }

    public static int GetXmlValueInt(String content, String node, int def) {
        return toInt(GetXmlValue(content, node), def);
    }

    public static String GetXmlAttr(String content, String node, String attr) {
        int i = content == null ? -1 : tag(content, node, 0);
        return i < 0 ? "" : attr(content, i, attr);
    }

    public static int GetXmlAttrInt(String content, String node, String attr, int def) {
        return toInt(GetXmlAttr(content, node, attr), def);
    }

    public static String GetXmlTypeValue(String content, String node, String type) {
        for (int i = content == null ? -1 : tag(content, node, 0); i >= 0; i = tag(content, node, i + 1))
            if (type == null || type.isEmpty() || type.equals(attr(content, i, "type")))
                return text(content, i, node);
        return "";
    }

    static String param(String c, String key, boolean var) {
        if (c == null || key == null)
            return "";
        String pat = (var ? "var " : "") + key + "=";
        for (int i = c.indexOf(pat); i >= 0; i = c.indexOf(pat, i + 1)) {
            if (i > 0 && !Character.isWhitespace(c.charAt(i - 1)) && c.charAt(i - 1) != ';')
                continue;
            int s = i + pat.length(), nl = c.indexOf('\n', s);
            String v = (nl < 0 ? c.substring(s) : c.substring(s, nl)).trim();
            int e = v.startsWith("\"") ? v.indexOf("\";", 1) + 1 : v.indexOf(';');
            return unquote(e > 0 ? v.substring(0, e) : v);
        }
        return "";
    }

    public static String getParamStringValue(String content, String key) {
        return param(content, key, true);
    }

    public static String getParamStringValueNoVar(String content, String key) {
        return param(content, key, false);
    }

    public static int getParamIntValue(String content, String key, int def) {
        return toInt(param(content, key, true), def);
    }

    public static int getParamIntValueNoVar(String content, String key, int def) {
        return toInt(param(content, key, false), def);
    }

    public static String urlEncode(String text) {
        return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
    }

    public static String getParam(String ip, int port, String user, String pwd, String cmd, int to) {
        return Net.get(ip, port, user, pwd, cmd, to);
    }

    public static String setParam(String ip, int port, String user, String pwd, String cmd, int to) {
        return Net.get(ip, port, user, pwd, cmd, to);
    }

    public static String getParamP2P(long h, String user, String pwd, String cmd, int to) {
        return Net.getP2P(h, user, pwd, cmd, to);
    }

    public static String setParamP2P(long h, String user, String pwd, String cmd, int to) {
        return Net.getP2P(h, user, pwd, cmd, to);
    }

    public static String getMasterServer(String masterIp, int masterPort, String bindName) {
        return Net.getMasterServer(masterIp, masterPort, bindName);
    }

    public static long initServerInfo(String masterServer, String relayHost, int relayPort, String uid, int to, int flags) {
        return Net.open(relayHost, relayPort, uid, to);
    }

    public static void deinitServerInfo(long h) {
        Net.close(h);
    }

    public static int getStatus(long h) {
        return Net.status(h);
    }

    public static boolean downloadFile(long h, String remotePath, String localPath, String user, String pwd,
                                       String host, int port, boolean onDev, int to) {
        try {
            byte[] r = Net.http(onDev ? Net.relayConnect(h, "http", to) : Net.connect(host, port, to),
                    host + ":" + port, user, pwd, remotePath, to);
            int he = Net.headerEnd(r, r.length);
            String status = new String(r, 0, Math.max(he, 0), StandardCharsets.ISO_8859_1);
            if (he < 0 || !(status.startsWith("HTTP/1.1 200 ") || status.startsWith("HTTP/1.0 200 ")))
                return false;
            File f = new File(localPath);
            if (f.getParentFile() != null)
                f.getParentFile().mkdirs();
            try (FileOutputStream o = new FileOutputStream(f)) {
                o.write(r, he, r.length - he);
            }
            return f.isFile();
        } catch (Exception e) {
            return false;
        }
    }

    public static String getRtspUrl(long h, String streamType, int to) {
        String[] p = (streamType == null ? "" : streamType).split("\\|");
        return Net.sessions.containsKey(h) && p.length == 3 ? "rtsp://127.0.0.1:554/" + p[1] + p[2] : null;
    }

    public static void p2pVlcStop(long h) {
    }

    public static void p2pVlcCallback(long talk, int msgType, long wordId, long ctx, int status) {
    }

    public static ArrayList<M7CameraBroadcastInfo> searchDevice() {
        return Lan.search("NB");
    }

    public static int broadcastSetIp(M7CameraBroadcastInfo info) {
        return Lan.setIp("NB", info);
    }

    public static int broadcastReboot(int index) {
        return Lan.command("NB", "REBOOT", index);
    }

    public static int broadcastFactorySetting(int index) {
        return Lan.command("NB", "FACTORY", index);
    }

    public static void attachTalkCallbackInstance(Object obj) {
        Talk.callback = obj;
    }

    public static void detachTalkCallbackInstance() {
        Talk.callback = null;
    }

    public static long startTalk(int chipType, String host, int port, String user, String pwd, String codec,
                                 int unused, long h, boolean onDev, int to) {
        return Talk.start(host, port, user, pwd, codec, h, onDev, to);
    }

    public static int sendTalkData(int chipType, long talk, byte[] data, int len, int codeType, long ctx) {
        return Talk.send(talk, data, len);
    }

    public static void stopTalk(long talk) {
        Talk.stop(talk);
    }

    public static byte[] PCM2G711A(byte[] pcm, int size) {
        return g711(pcm, size, true);
    }

    public static byte[] PCM2G711U(byte[] pcm, int size) {
        return g711(pcm, size, false);
    }

    static byte[] g711(byte[] pcm, int size, boolean alaw) {
        if (pcm == null || size < 0)
            return null;
        byte[] out = new byte[Math.min(size, pcm.length) / 2];
        for (int i = 0; i < out.length; i++) {
            int v = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)), mask, seg = 0;
            if (alaw) {
                v >>= 3;
                mask = v >= 0 ? 0xD5 : 0x55;
                if (v < 0)
                    v = -v - 1;
                while (seg < 8 && v > (0x20 << seg) - 1)
                    seg++;
                out[i] = (byte) ((seg >= 8 ? 0x7F : (seg << 4) | ((seg < 2 ? v >> 1 : v >> seg) & 0xF)) ^ mask);
            } else {
                v >>= 2;
                mask = v < 0 ? 0x7F : 0xFF;
                v = Math.min(Math.abs(v), 8159) + 0x21;
                while (seg < 8 && v > (0x40 << seg) - 1)
                    seg++;
                out[i] = (byte) ((seg >= 8 ? 0x7F : (seg << 4) | ((v >> (seg + 1)) & 0xF)) ^ mask);
            }
        }
        return out;
    }
}
