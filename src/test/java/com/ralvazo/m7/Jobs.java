package com.ralvazo.m7;

import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import m7host.M7Host;
import m7host.StandIns;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the job tests: a fresh account with its cameras in the cloud stand-in, sign-in, waiting. */
final class Jobs {
    /**
     * Shared counter that keeps emails and camIds unique even when two calls read the same
     * nanoTime.
     */
    private static final AtomicInteger n = new AtomicInteger();
    /**
     * Every account gets this password; post always sends it, so post only works for accounts made
     * by account().
     */
    static final String PWD = "pass1234";

    static String account() {
        StandIns.start();
        String email = "jobs" + System.nanoTime() + "-" + n.incrementAndGet() + "@example.com";
        StandIns.cloud.addAccount(email, PWD, "Job", "Tester");
        return email;
    }

    /** Each camera: model|name|ip|port|rtsp|uid|pwd|p2pip (the cloud record; CameraJobsTest adds through the form). */
    static M7Host signIn(String email, String... cameras) throws Exception {
        for (String c : cameras) {
            String[] f = c.split("\\|", -1);
            // The camId appends the counter to the name, e.g. "Door5", so two cameras with one
            // name still get distinct ids; channel, type, audio, alert and chip_type are fixed.
            post(email, "save_camera", "action", "add", "camId", f[1] + n.incrementAndGet(), "model", f[0],
                    "name", f[1], "ip", f[2], "port", f[3], "rtsp", f[4], "channel", "0", "type", "1", "audio", "1", "alert", "1",
                    "uid", f[5], "pwd", f[6], "p2pip", f[7], "chip_type", "0");
        }
        // Cleared before launch so the new app starts signed out on the sign-in screen that the
        // next lines type into.
        forgetConfig();
        M7Host host = new M7Host();
        host.launch();
        host.type("email", email);
        host.type("password", PWD);
        host.click("btn_signin");
        return host;
    }

    /** The account's camera records as the cloud keeps them (JSON). */
    static String cameras(String email) throws Exception {
        return post(email, "get_cameras");
    }

    /** AppConfig keeps its preferences (the signed-in user) in a static across the tests of a JVM: a fresh app has none. */
    static void forgetConfig() throws Exception {
        java.lang.reflect.Field f = com.ralvazo.m7.app.AppConfig.class.getDeclaredField("appConfig");
        f.setAccessible(true);
        f.set(null, null);
    }

    static String post(String email, String action, String... kv) throws Exception {
        // The password goes Base64-encoded without line wrapping, then URL-encoded: "pass1234"
        // becomes cGFzczEyMzQ= and its trailing "=" is sent as %3D.
        StringBuilder b = new StringBuilder("login_uid=" + URLEncoder.encode(email, "UTF-8") + "&login_pwd="
                + URLEncoder.encode(Base64.encodeToString(PWD.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "UTF-8"));
        // kv holds key, value pairs; only values are URL-encoded, and an odd count throws on kv[i
        // + 1].
        for (int i = 0; i < kv.length; i += 2)
            b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        // setDoOutput(true) makes HttpURLConnection send a POST with the form body written below.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18480/api/" + action).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(b.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an HTTP error status, so such a reply fails the
        // test before the success check.
        String r = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(r, r.contains("\"success\":true"));
        return r;
    }

    /**
     * The condition is tested before any wait, so a condition already true returns at once; with
     * seconds 15 the deadline is 15000 ms, checked between 0.3 s waits that let the host run.
     */
    static void waitFor(M7Host host, Callable<Boolean> cond, double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!cond.call()) {
            assertTrue("timed out; screen:\n" + host.screen(), System.currentTimeMillis() < end);
            host.waitSeconds(0.3);
        }
    }

    static String text(M7Host host, String id) {
        return ((TextView) view(host, id)).getText().toString();
    }

    /** A view of the current screen by id name, shown or not. */
    static View view(M7Host host, String id) {
        // The id name is resolved in the app package against the current activity, so the result
        // may be null when the name or view is not on that screen; shown handles null, text does
        // not.
        return host.current().findViewById(host.current().getResources().getIdentifier(id, "id", "com.ralvazo.m7"));
    }

    static boolean shown(M7Host host, String id) {
        View v = view(host, id);
        // Only this view's own visibility counts, not whether its parents are shown.
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
