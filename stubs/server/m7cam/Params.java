// Stand-in for the camera's settings store and its hi3510 /cgi-bin/hi3510/param.cgi commands (chip-71 family).
package m7cam;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Params {
    static final String[][] WIFI = {{"HomeNet", "Infra", "86", "WPA2-PSK", "AES"}, {"Office-2G", "Infra", "64", "WPA-PSK", "TKIP"},
            {"Guest", "Infra", "41", "NONE", "NONE"}};
    static final String[] NET_GROUPS = {"netattr", "httpport", "rtspport", "stport"};

    final Camera cam;
    Map<String, Map<String, String>> groups;
    final Map<String, String> check = new LinkedHashMap<>();

    Params(Camera cam) {
        this.cam = cam;
        groups = defaults();
    }

    Map<String, Map<String, String>> defaults() {
        Map<String, Map<String, String>> g = new LinkedHashMap<>();
        put(g, "netattr", "dhcpflag", "0", "ip", "127.0.0.1", "netmask", "255.0.0.0", "gateway", "127.0.0.1", "fdnsip", "127.0.0.1",
                "sdnsip", "127.0.0.1", "macaddress", cam.mac(), "networktype", "LAN", "ddnsflag", "0");
        put(g, "httpport", "httpport", "" + cam.httpPort);
        put(g, "rtspport", "rtspport", "" + cam.rtspPort);
        put(g, "stport", "stport", "" + cam.stPort);
        put(g, "sysinfo", "devid", cam.id + cam.pin, "model", cam.model(), "hardVersion", "V1.0", "softVersion", "V5.1.2.32",
                "webVersion", "2.1.0");
        put(g, "serverinfo", "model", cam.model(), "softVersion", "V5.1.2.32", "webVersion", "2.1.0", "name", cam.id, "sdstatus", "Ready");
        put(g, "userinfo", "name", cam.user, "authLevel", "255");
        put(g, "videoattr", "videomode", "41", "vinorm", "P", "maxchn", "3", "profile", "1");
        put(g, "mdattr", "m1_enable", "1", "m1_x", "0", "m1_y", "0", "m1_w", "960", "m1_h", "540", "m1_sensitivity", "50",
                "m2_enable", "0", "m3_enable", "0", "m4_enable", "0");
        put(g, "mdalarm", "md_email_switch", "off", "md_emailsnap_switch", "off", "md_ftpsnap_switch", "off",
                "md_ftprec_switch", "off", "md_snap_switch", "on", "md_record_switch", "on");
        put(g, "smdattr", "smd_enable", "0");
        put(g, "smdex", "smd_rect", "0", "smd_type", "0");
        put(g, "aencattr", "aeswitch_1", "1", "aeswitch_2", "1", "aeswitch_3", "0");
        put(g, "smtpattr", "ma_server", "smtp.example.com", "ma_port", "25", "ma_ssl", "0", "ma_logintype", "3", "ma_username", "",
                "ma_password", "", "ma_from", "camera@example.com", "ma_to", "owner@example.com", "ma_subject", "Alarm", "ma_text", "Motion");
        put(g, "alarmsnapattr", "snap_chn", "12");
        put(g, "infrared", "infraredstat", "auto");
        put(g, "imageattr", "display_mode", "1", "brightness", "50", "contrast", "50");
        put(g, "lampattrex", "lamp_mode", "0");
        put(g, "wirelessattr", "wf_enable", "0", "wf_ssid", "", "wf_auth", "0", "wf_key", "", "wf_enc", "0", "wf_mode", "0");
        return g;
    }

    static void put(Map<String, Map<String, String>> g, String group, String... kv) {
        Map<String, String> m = g.computeIfAbsent(group, k -> new LinkedHashMap<>());
        for (int i = 0; i + 1 < kv.length; i += 2)
            m.put(kv[i], kv[i + 1]);
    }

    synchronized String value(String group, String key) {
        Map<String, String> m = groups.get(group);
        return m == null || m.get(key) == null ? "" : m.get(key);
    }

    synchronized void set(String group, String key, String value) {
        put(groups, group, key, value.replaceAll("[\r\n]", ""));
    }

    synchronized void reset(boolean network) {
        Map<String, Map<String, String>> d = defaults();
        if (!network)
            for (String n : NET_GROUPS)
                d.put(n, groups.get(n));
        groups = d;
    }

    static String var(String k, String v) {
        return "var " + k + "=\"" + v + "\";\r\n";
    }

    synchronized String run(String rawQuery) {
        List<String> cmds = new ArrayList<>();
        List<Map<String, String>> args = new ArrayList<>();
        for (String p : (rawQuery == null ? "" : rawQuery).split("&")) {
            int q = p.indexOf('=');
            String k = URLDecoder.decode(q < 0 ? p : p.substring(0, q), StandardCharsets.UTF_8);
            String v = q < 0 ? "" : URLDecoder.decode(p.substring(q + 1), StandardCharsets.UTF_8);
            if (k.equals("cmd")) {
                cmds.add(v);
                args.add(new LinkedHashMap<>());
            } else if (!args.isEmpty() && !k.isEmpty())
                args.get(args.size() - 1).put(k.startsWith("-") ? k.substring(1) : k, v);
        }
        StringBuilder out = new StringBuilder();
        boolean set = false;
        for (int i = 0; i < cmds.size(); i++) {
            String c = cmds.get(i);
            Map<String, String> a = args.get(i);
            if (c.equals("getaencattr")) {
                String n = a.getOrDefault("chn", "011");
                out.append(var("aeswitch_" + n.charAt(n.length() - 1), value("aencattr", "aeswitch_" + n.charAt(n.length() - 1))));
            } else if (c.equals("getmdalarm"))
                out.append(var("md_" + a.get("aname") + "_switch", value("mdalarm", "md_" + a.get("aname") + "_switch")));
            else if (c.equals("gettalkattr"))
                out.append(var("talkport", "" + cam.talkPort)).append(var("talktoken", cam.talkToken));
            else if (c.equals("getchkwireless"))
                out.append(var("chkres", checkWifi() ? "1" : "0"));
            else if (c.equals("testsmtp"))
                out.append(var("result", "" + testMail()));
            else if (c.equals("searchwireless")) {
                out.append(var("waccess_points", "" + WIFI.length));
                String[] keys = {"wessid", "wnet", "wrssi", "wauth", "wenc"};
                for (int w = 0; w < WIFI.length; w++)
                    for (int k = 0; k < keys.length; k++)
                        out.append(keys[k]).append('[').append(w).append("]=\"").append(WIFI[w][k]).append("\";\r\n");
            } else if (c.startsWith("get")) {
                Map<String, String> m = groups.get(c.substring(3));
                if (m != null)
                    m.forEach((k, v) -> out.append(var(k, v)));
            } else {
                boolean known = true;
                if (c.equals("preset"))
                    cam.ptz.add("preset " + a.get("act") + " " + a.get("number"));
                else if (c.equals("ircutctrl"))
                    set("imageattr", "display_mode", a.getOrDefault("mode", "1"));
                else if (c.equals("chkwirelessattr"))
                    check.putAll(a);
                else if (c.equals("setaencattr")) {
                    String n = a.getOrDefault("chn", "11");
                    set("aencattr", "aeswitch_" + n.charAt(n.length() - 1), a.getOrDefault("aeswitch", "0"));
                } else if (c.equals("setmdalarm"))
                    set("mdalarm", "md_" + a.get("aname") + "_switch", a.getOrDefault("switch", "off"));
                else if (c.startsWith("set")) {
                    String prefix = c.equals("setmdattr") && a.containsKey("name") ? "m" + a.get("name") + "_" : "";
                    for (Map.Entry<String, String> e : a.entrySet()) {
                        String k = e.getKey().equals("s") ? "sensitivity" : e.getKey();
                        if (!k.equals("name") || prefix.isEmpty())
                            set(c.substring(3), k.matches("m\\d_.*") ? k : prefix + k, e.getValue());
                    }
                } else {
                    known = false;
                    out.append("[Error]unknown cmd: ").append(c).append("\r\n");
                }
                set |= known;
            }
        }
        if (set)
            out.append("[Succeed]set ok.\r\n");
        return out.toString();
    }

    boolean checkWifi() {
        for (String[] w : WIFI)
            if (w[0].equals(check.get("wf_ssid")))
                return w[3].equals("NONE") || !check.getOrDefault("wf_key", "").isEmpty();
        return false;
    }

    int testMail() {
        String server = value("smtpattr", "ma_server");
        if (!server.matches("[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"))
            return -3;
        if (!value("smtpattr", "ma_ssl").equals("0") && value("smtpattr", "ma_port").equals("25"))
            return -2;
        if (value("smtpattr", "ma_logintype").equals("1")
                && (value("smtpattr", "ma_username").isEmpty() || value("smtpattr", "ma_password").isEmpty()))
            return -4;
        return 0;
    }
}
