/*
 * Checks the camera rules under Robolectric: M7NB's query and save helpers against a camera
 * answering on loopback, the choice between LAN and relay by active network type, the add-camera
 * form's per-field error toasts, the camera row's buttons and the LAN search list. setUp clears
 * AppConfig's static before each test, so no test sees the sign-in stored by an earlier one. The
 * static helpers nb, network and check build camera records, set the shadow network and replay
 * form steps for the tests.
 */
package com.ralvazo.m7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.ralvazo.m7.adapter.ListViewCamerasAdapter;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.common.M7CameraConnection;
import com.ralvazo.m7.common.M7NB;
import com.ralvazo.m7.data.M7CameraBroadcastInfo;
import com.ralvazo.m7.data.M7CameraInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import m7host.M7Host;
import m7host.StandIns;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The rules the camera jobs rest on: M7NB's helpers, LAN or relay, the camera form's checks, the search list. */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // AppConfig keeps the first test's application (and its stored sign-in) in a static field.
        java.lang.reflect.Field f = com.ralvazo.m7.app.AppConfig.class.getDeclaredField("appConfig");
        // setAccessible lets the reflective write through whatever access modifier the field
        // declares; the null target works because the field is static.
        f.setAccessible(true);
        f.set(null, null);
    }

    static M7CameraInfo nb(int model, int port, String pwd) {
        M7CameraInfo c = new M7CameraInfo();
        c.setModel(model);
        c.setIp(model == 3 ? StandIns.NB_ID + StandIns.NB_PIN : "127.0.0.1");
        c.setPort(port);
        c.setUid(StandIns.NB_USER);
        c.setPwd(pwd);
        return c;
    }

    /**
     * Each helper is expected to return an empty string, never a partial reply, when the password
     * is wrong or the path is unknown, and a body containing [Succeed] on a good save.
     */
    @Test
    public void nbHelpersReadChipTypeHxTypeAndAcceptOnlyGoodReplies() throws Exception {
        M7CameraInfo cam = nb(2, 18080, StandIns.NB_PWD);
        assertEquals(71, M7NB.getChipType(cam, 0, false));
        assertEquals("MYM7-HX-1080P", M7NB.getHXType(cam, 0, false));
        // With port 1 the chip type is still expected to be 71 while the HX type comes back empty.
        assertEquals(71, M7NB.getChipType(nb(2, 1, StandIns.NB_PWD), 0, false));
        assertEquals("", M7NB.getHXType(nb(2, 1, StandIns.NB_PWD), 0, false));
        String ok = M7NB.QueryParam("/cgi-bin/hi3510/param.cgi?cmd=getsysinfo", cam, 0, false);
        assertEquals(StandIns.NB_ID + StandIns.NB_PIN, M7NB.getParamStringValue(ok, "devid"));
        M7CameraInfo wrong = nb(2, 18080, "nope");
        assertEquals("", M7NB.QueryParam("/cgi-bin/hi3510/param.cgi?cmd=getsysinfo", wrong, 0, false));
        assertEquals("", M7NB.SaveParam("/cgi-bin/hi3510/param.cgi?cmd=setinfrared&-infraredstat=auto", wrong, 0, false));
        assertTrue(M7NB.SaveParam("/cgi-bin/hi3510/param.cgi?cmd=setinfrared&-infraredstat=auto", cam, 0, false)
                .contains("[Succeed]"));
        assertEquals("", M7NB.QueryParam("/nothing.cgi", cam, 0, false));
        // a camera that answers in HTTP/1.0 saves too
        try (ServerSocket old = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket c = old.accept()) {
                    // One read of up to 4096 bytes takes the request before answering; the whole
                    // request need not arrive, since only the reply matters here.
                    c.getInputStream().read(new byte[4096]);
                    c.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n[Succeed]".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    // the assertion below tells
                }
            }).start();
            // SaveParam must accept the [Succeed] body from this minimal HTTP/1.0 reply, which
            // carries no headers at all.
            assertTrue(M7NB.SaveParam("/cgi-bin/hi3510/param.cgi?cmd=setinfrared&-infraredstat=auto", nb(2, old.getLocalPort(),
                    StandIns.NB_PWD), 0, false).contains("[Succeed]"));
        }
    }

    /**
     * Makes the shadow ConnectivityManager report one connected, available network of the given
     * type with subtype 0, which is what M7CameraConnection sees as the active network.
     */
    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /**
     * Mobile is tried first, then Wi-Fi, with the same model 3 record built fresh each round so
     * the port and p2pip written by one round cannot leak into the next.
     */
    @Test
    public void modelThreeUsesTheLanOnlyOnWifi() {
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            network(type);
            boolean wifi = type == ConnectivityManager.TYPE_WIFI;
            M7CameraInfo cam = nb(3, 80, StandIns.NB_PWD);
            M7CameraConnection conn = new M7CameraConnection(RuntimeEnvironment.getApplication(), true);
            conn.setGetP2PRtspUrl(false);
            conn.setCamera(cam, 0);
            assertTrue(conn.loginCamera());
            assertEquals(wifi, conn.isUseIPForP2P());
            assertEquals(wifi ? "127.0.0.1" : "", cam.getP2pip());
            assertEquals(wifi ? 18080 : 80, cam.getPort());
            if (wifi) {
                assertEquals(0, conn.getConnectionId());
            } else {
                assertNotEquals(0, conn.getConnectionId());
            }
            assertEquals(71, conn.getChipType());
            // cleanup runs before the next network type is set, so each round starts a new
            // connection.
            conn.cleanup();
        }
        // A wrong password must make loginCamera return false instead of falling back to another
        // route.
        M7CameraConnection bad = new M7CameraConnection(RuntimeEnvironment.getApplication(), true);
        bad.setGetP2PRtspUrl(false);
        bad.setCamera(nb(3, 80, "nope"), 0);
        assertFalse(bad.loginCamera());
        bad.cleanup();
    }

    /**
     * Picking the second search result opens the form whose model 3 fields are checked first;
     * camera_type_ll with dialog items 1, 3 and 4 then switches the form to the other field sets.
     */
    @Test
    public void cameraFormChecksEachField() throws Exception {
        M7Host host = new M7Host();
        host.launch();
        host.click("btn_locator");
        host.pick("frame_listview_search", 1);
        // Rows are field id name, text to type, and expected toast resource name; a null third
        // entry means the text is valid and is left in place, so the next save reaches the
        // following field's check (the pin is only checked once camera_id holds NB_ID).
        String[][] model3 = {{"camera_id", "", "camera_add_id_empty"}, {"camera_id", "M7NB0001", "camera_add_id_invalid"},
            {"camera_id", StandIns.NB_ID, null}, {"camera_pin", "", "camera_add_pin_empty"},
            {"camera_pin", "12", "camera_add_pin_invalid"}};
        check(host, model3);
        host.click("camera_type_ll");
        host.dialogItem(1);
        String[][] model2 = {{"camera_ip", "", "camera_add_ip_empty"}, {"camera_ip", "256.1.1.1", "camera_add_ip_invalid"},
            {"camera_ip", "localhost", null}, {"camera_http_port", "0", "camera_add_http_port_invalid"},
            {"camera_http_port", "18080", null}, {"camera_rtsp", "x", "camera_add_rtsp_port_invalid"}};
        check(host, model2);
        host.click("camera_type_ll");
        host.dialogItem(3);
        check(host, new String[][] {{"camera_port", "-1", "camera_add_video_port_invalid"}});
        host.click("camera_type_ll");
        host.dialogItem(4);
        check(host, new String[][] {{"camera_url", "", "camera_add_url_empty"}, {"camera_url", "http://x/", "camera_add_url_invalid"}});
    }

    /**
     * Steps run in array order and typed values build up, so reordering the rows changes which
     * check a save reaches first.
     */
    static void check(M7Host host, String[][] steps) throws Exception {
        for (String[] s : steps) {
            host.type(s[0], s[1]);
            if (s[2] != null) {
                host.click("head_save");
                // The resource is resolved by name in the app package; a misspelled name yields id
                // 0, and getString(0) then throws Resources.NotFoundException instead of failing
                // the assertion.
                int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(s[2], "string", "com.ralvazo.m7");
                // The resource name is the assertion message, so a failure shows which row broke.
                assertEquals(s[2], RuntimeEnvironment.getApplication().getString(id), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void cameraRowButtonsCallTheListener() {
        List<String> calls = new ArrayList<>();
        M7CameraInfo cam = nb(2, 18080, StandIns.NB_PWD);
        ListViewCamerasAdapter adapter = new ListViewCamerasAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<>(List.of(cam)), 0, new ListViewCamerasAdapter.ListViewCamerasListener() {
                    public void edit(M7CameraInfo info) {
                        calls.add("edit " + info.getIp());
                    }

                    public void properties(M7CameraInfo info) {
                        calls.add("properties " + info.getIp());
                    }

                    public void sdcard(M7CameraInfo info) {
                        calls.add("sdcard " + info.getIp());
                    }
                });
        // A null convertView makes the adapter build a new row under a plain FrameLayout parent.
        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        for (int id : new int[] {R.id.camera_item_edit, R.id.camera_item_properties, R.id.camera_item_sdcard})
            row.findViewById(id).performClick();
        // The list's order proves that each button fires its own callback, once, in click order.
        assertEquals(List.of("edit 127.0.0.1", "properties 127.0.0.1", "sdcard 127.0.0.1"), calls);
    }

    @Test
    public void searchListDropsDuplicatesAndClearsARecycledPin() throws Exception {
        // Without the system property the search is expected to find exactly two cameras.
        ArrayList<M7CameraBroadcastInfo> once = M7CameraConnection.broadcastSearchCamera();
        assertEquals(2, once.size());
        // The same address listed twice must still give two results, so the repeated answer is
        // dropped; the second result's mf is expected to be 2.
        System.setProperty("m7.lan.search", "127.0.0.1:17001,127.0.0.1:17001");
        try {
            ArrayList<M7CameraBroadcastInfo> twice = M7CameraConnection.broadcastSearchCamera();
            assertEquals(2, twice.size());
            assertEquals(2, twice.get(1).getMf());
        } finally {
            // Clearing the property in finally keeps the doubled address from reaching later tests
            // even when an assertion fails.
            System.clearProperty("m7.lan.search");
        }
        M7Host host = new M7Host();
        host.launch();
        host.click("btn_locator");
        AdapterView<?> list = (AdapterView<?>) host.find("frame_listview_search");
        // The second row's item gets NB_ID alone as its id, then row 1 is rebound with its
        // existing view passed as the recycled convertView.
        M7CameraBroadcastInfo shortId = (M7CameraBroadcastInfo) list.getAdapter().getItem(1);
        shortId.setCam_id(StandIns.NB_ID);
        android.view.View row = list.getChildAt(1);
        ((android.widget.Adapter) list.getAdapter()).getView(1, row, list);
        // The rebinding must blank the PIN text the recycled view showed before, not keep the old
        // one.
        assertEquals("", ((android.widget.TextView) row.findViewById(R.id.search_pincode)).getText().toString());
        // Opening the locator screen is expected to leave the app in search mode.
        assertTrue(AppContext.getAppContext().isSearch());
    }
}
