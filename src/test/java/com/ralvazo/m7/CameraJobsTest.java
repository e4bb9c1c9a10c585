/*
 * Exercises the camera jobs through the app's real screens against the servers that StandIns
 * starts: LAN search, network and Wi-Fi setup, QR code adding, the camera form, and the per-camera
 * settings pages. Each test gets a fresh M7Host on the launched app, and most sign in through the
 * login form with an account made on the spot. The model 2 tests put a local HTTP proxy between
 * the app and the NB camera. The proxy can answer /web.ini and /m7.html itself, delay chosen
 * requests, and record whether the chip page was fetched on the main thread. Shared helpers read
 * views by id, check toasts, log in to a camera and add one by QR code.
 */
package com.ralvazo.m7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.ui.M7CameraEdit;
import com.ralvazo.m7.ui.M7QRCodeScanErr;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import m7host.M7Host;
import m7host.StandIns;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The camera jobs (search, network and Wi-Fi setup, QR code, the form, settings), driven through the real screens against the cloud and camera stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    /**
     * Shared across tests in the run so that every account email and every camId made here differs
     * from the others.
     */
    static final AtomicInteger N = new AtomicInteger();
    M7Host host;

    /**
     * Each test begins on a freshly launched app, so the first screen it drives is the sign-in
     * form.
     */
    @Before
    public void setUp() throws Exception {
        StandIns.start();
        host = new M7Host();
        host.launch();
    }

    /**
     * Set only by signInWithModelTwoCamera and stopped after each test. It listens on a port
     * chosen by the system.
     */
    HttpServer proxy;
    /** A request whose address contains this waits 2.5 s before the camera answers it. */
    volatile String hold = "";
    /** When set, the camera's /web.ini (its model) and /m7.html (its chip). */
    volatile String webIni, m7html;
    /**
     * Once set, it stays true, because the handler ORs into it. The model 2 test expects it false.
     */
    volatile boolean askedOnUiThread;

    @After
    public void stopProxy() {
        // Most tests never make a proxy, so there is nothing to stop.
        if (proxy != null) {
            proxy.stop(0);
        }
    }

    /** The NB camera's reply to a request, sent straight to it as its owner would. */
    static byte[] nb(String uri, String auth) throws Exception {
        // The Authorization header is passed through unchanged. An error status makes
        // getInputStream throw, which the proxy turns into a 500.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StandIns.nb.httpPort + uri).openConnection();
        c.setRequestProperty("Authorization", auth);
        return c.getInputStream().readAllBytes();
    }

    /** Signs in to a new account whose one camera is the NB camera added by address (model 2) on a port of the test's. */
    void signInWithModelTwoCamera() throws Exception {
        // Port 0 lets the system pick a free port. It is read back below for the camera record.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads lets a request held for 2.5 s block only itself while the app's other
        // requests go on.
        proxy.setExecutor(Executors.newCachedThreadPool());
        proxy.createContext("/", x -> {
            String uri = x.getRequestURI().toString();
            // The main thread's stack is sampled while the chip page is being served. If
            // M7NB.getParam is on it, the app is waiting for the camera on the UI thread.
            askedOnUiThread |= uri.equals("/m7.html")
                    && Arrays.toString(Looper.getMainLooper().getThread().getStackTrace()).contains("M7NB.getParam");
            try {
                // The isEmpty check matters: contains("") is true for every address, so without it
                // an unset hold would delay every request.
                if (!hold.isEmpty() && uri.contains(hold)) {
                    Thread.sleep(2500);
                }
                // The set overrides answer only their exact paths. Every other request, and any
                // unset override, goes to the NB camera.
                byte[] body = webIni != null && uri.equals("/web.ini") ? webIni.getBytes(StandardCharsets.UTF_8)
                        : m7html != null && uri.equals("/m7.html") ? m7html.getBytes(StandardCharsets.UTF_8)
                        : nb(uri, x.getRequestHeaders().getFirst("Authorization"));
                x.sendResponseHeaders(200, body.length);
                x.getResponseBody().write(body);
            } catch (Exception e) {
                // Any failure, including the camera's own error status, reaches the app as a 500
                // with no body (length -1).
                x.sendResponseHeaders(500, -1);
            }
            x.close();
        });
        proxy.start();
        String email = Jobs.account();
        Jobs.post(email, "save_camera", "action", "add", "camId", "Porch" + N.incrementAndGet(), "model", "2", "name", "Porch",
                "ip", "127.0.0.1", "port", "" + proxy.getAddress().getPort(), "rtsp", "18554", "channel", "0", "type", "1",
                "audio", "1", "alert", "1", "uid", StandIns.NB_USER, "pwd", StandIns.NB_PWD, "p2pip", "", "chip_type", "0");
        host.type("email", email);
        host.type("password", Jobs.PWD);
        host.click("btn_signin");
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    String shown(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    boolean checked(String id) {
        return ((CompoundButton) host.find(id)).isChecked();
    }

    /**
     * A lookup that throws IllegalArgumentException counts as not shown. Tests use this to check
     * that rows are hidden.
     */
    boolean visible(String id) {
        try {
            host.find(id);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Only the latest toast is compared, so a check must follow the action that shows it before
     * another toast replaces it.
     */
    void toast(int id) {
        assertEquals(text(id), ShadowToast.getTextOfLatestToast());
    }

    String signIn(int appFlag) throws Exception {
        // The counter plus nanoTime makes the email unique even across runs against the same cloud
        // server.
        String email = "cams" + N.incrementAndGet() + "." + System.nanoTime() + "@example.com";
        StandIns.cloud.addAccount(email, "pw123456", "Cam", "Owner");
        // The app flag set on the account decides what it may do. With flag 1,
        // viewOnlyAccountSeesNoCameraSettings expects the settings rows to be gone.
        StandIns.cloud.setAppFlag(email, appFlag);
        host.type("email", email);
        host.type("password", "pw123456");
        host.click("btn_signin");
        return email;
    }

    /**
     * Opens the camera login row from the camera form or page, types the camera password, and
     * saves that login page. The caller still has to save the form it returns to.
     */
    void login(String pwd) throws Exception {
        host.click("camera_login_ll");
        host.type("camera_pwd", pwd);
        host.click("head_save");
    }

    /** Adds the NB camera by its QR code and returns it as the list shows it. */
    M7CameraInfo addByQr() throws Exception {
        // Granted before opening the add screen so that the scanner opens instead of a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.click("head_add");
        // Here the code joins ID and PIN with a hyphen. qrCodeAddsCameraThroughTheRelay uses them
        // run together.
        host.qr(StandIns.NB_ID + "-" + StandIns.NB_PIN);
        login(StandIns.NB_PWD);
        // The second save stores the camera form once the login page has closed.
        host.click("head_save");
        toast(R.string.camera_add_success);
        // A new account has only this camera, so row 0 is the one just added.
        return (M7CameraInfo) ((AdapterView<?>) host.find("android:list")).getAdapter().getItem(0);
    }

    @Test
    public void lanSearchListsOpensAndAdds() throws Exception {
        host.click("btn_locator");
        // The search finds two cameras. Row 1 is the NB camera, whose ID and PIN the unindexed ids
        // are expected to show.
        assertEquals(2, ((AdapterView<?>) host.find("frame_listview_search")).getAdapter().getCount());
        assertEquals("ST-HI3518A", shown("search_type#0"));
        assertEquals(StandIns.NB_ID, shown("search_cam_id"));
        assertEquals(StandIns.NB_PIN, shown("search_pincode"));
        // Opening a row hands its web page to the host, which records the address. Picking the row
        // opens the add form, prefilled from the search result.
        host.click("search_open#1");
        assertTrue(host.urls.contains("http://127.0.0.1:18080/"));
        host.pick("frame_listview_search", 1);
        assertTrue(host.current() instanceof M7CameraEdit);
        assertEquals(StandIns.NB_ID, shown("camera_id"));
        assertEquals(StandIns.NB_PIN, shown("camera_pin"));
    }

    @Test
    public void networkSetupChecksSavesResetsAndReboots() throws Exception {
        host.click("btn_locator");
        host.click("search_setup#1");
        assertEquals("127.0.0.1", shown("camera_ip"));
        assertEquals("18080", shown("camera_http_port"));
        // An address with an octet above 255 is rejected before anything is sent. A valid one
        // needs a confirmation before it is saved.
        host.type("camera_gateway", "300.1.1.1");
        host.click("head_save");
        toast(R.string.setup_gateway_invalid);
        host.type("camera_gateway", "127.0.0.9");
        host.click("head_save");
        host.dialog("ok");
        toast(R.string.setup_save_success);
        host.back();
        // The refresh searches again, so the gateway shown comes back from the camera, not from
        // the form.
        host.click("head_refresh");
        host.click("search_setup#1");
        assertEquals("127.0.0.9", shown("camera_gateway"));
        int reboots = StandIns.nb.reboots();
        host.click("camera_reboot_ll");
        host.dialog("ok");
        toast(R.string.setup_reboot_success);
        // The camera's reboot counter shows that the request reached it, not just that a toast
        // appeared.
        assertEquals(reboots + 1, StandIns.nb.reboots());
        host.click("camera_reset_factory_ll");
        host.dialog("ok");
        toast(R.string.setup_factory_success);
        host.back();
        host.click("head_refresh");
        host.click("search_setup#1");
        assertEquals("127.0.0.1", shown("camera_gateway"));
        host.back();
        host.click("search_setup#0");
        host.click("camera_reset_default_ll");
        host.dialog("ok");
        toast(R.string.setup_default_success);
    }

    @Test
    public void wifiSetupFromSearchWithCameraLogin() throws Exception {
        host.click("btn_locator");
        host.click("search_wifi_setup");
        // Opening Wi-Fi setup without a camera login first fails to read the camera's info. After
        // login, the page loads.
        toast(R.string.properties_err_getinfo);
        login(StandIns.NB_PWD);
        // A click toggles the switch, so it is clicked only when off.
        if (!checked("properties_wifi_enable")) {
            host.click("properties_wifi_enable");
        }
        host.click("properties_wifi_ssid_search");
        assertEquals("Guest", ((TextView) host.find("ssid#2")).getText().toString());
        host.click("wifi_join#2");
        assertEquals("Guest", shown("properties_wifi_ssid"));
        // Network type item 0 hides the password and encryption fields, as the two checks below
        // confirm.
        host.click("properties_wifi_network_type_ll");
        host.dialogItem(0);
        assertFalse(visible("properties_wifi_password"));
        assertFalse(visible("properties_wifi_encrypt_type"));
        host.click("properties_wifi_test_ll");
        toast(R.string.properties_wifi_test_passed);
        host.click("head_save");
        toast(R.string.properties_suc_apply);
        host.click("head_back");
        // Reopening needs the camera login again and must show the SSID that was saved on the
        // camera.
        host.click("search_wifi_setup");
        login(StandIns.NB_PWD);
        assertEquals("Guest", shown("properties_wifi_ssid"));
    }

    @Test
    public void qrCodeAddsCameraThroughTheRelay() throws Exception {
        host.network(true);
        signIn(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.click("head_add");
        // Text that is not a camera code opens the scan error page, which shows the raw text.
        host.qr("not a camera");
        assertTrue(host.current() instanceof M7QRCodeScanErr);
        assertEquals("not a camera", shown("id_msg"));
        host.back();
        host.qr(StandIns.NB_ID + StandIns.NB_PIN);
        // The form is rotated before any checks, so the ID and PIN from the code must survive the
        // activity being rebuilt.
        host.rotate();
        assertTrue(host.current() instanceof M7CameraEdit);
        assertEquals(StandIns.NB_ID, shown("camera_id"));
        assertEquals(StandIns.NB_PIN, shown("camera_pin"));
        login(StandIns.NB_PWD);
        host.click("head_save");
        toast(R.string.camera_add_success);
        M7CameraInfo cam = (M7CameraInfo) ((AdapterView<?>) host.find("android:list")).getAdapter().getItem(0);
        // The camera is stored with ID and PIN run together as its ip. Chip type, relay address
        // and port come from the values the add returned.
        assertEquals(StandIns.NB_ID + StandIns.NB_PIN, cam.getIp());
        assertEquals(71, cam.getChip_type());
        assertEquals("127.0.0.1", cam.getP2pip());
        assertEquals(18080, cam.getPort());
    }

    @Test
    public void formAddsAndEditsModels() throws Exception {
        signIn(0);
        host.click("head_add");
        host.back();
        host.click("add_manual");
        host.type("camera_id", StandIns.NB_ID);
        // A wrong PIN makes the save fail with the PnP error dialog. The form stays open for the
        // next try.
        host.type("camera_pin", "9999");
        login(StandIns.NB_PWD);
        host.click("head_save");
        assertEquals(text(R.string.camera_pnp_error), shadowOf((android.app.AlertDialog) host.dialog()).getMessage().toString());
        host.dialog("ok");
        host.click("camera_type_ll");
        // Type list item 2 gives model 1, as the assertion below shows. Item 1 is chosen later and
        // gives model 2.
        host.dialogItem(2);
        host.type("camera_name", "Hall");
        host.type("camera_ip", "127.0.0.1");
        host.type("camera_port", "19660");
        host.type("camera_rtsp", "19554");
        host.click("camera_channel_ll");
        host.dialogItem(1);
        host.click("camera_stream_type_ll");
        host.dialogItem(0);
        login(StandIns.ST_PWD);
        host.click("head_save");
        toast(R.string.camera_add_success);
        M7CameraInfo hall = (M7CameraInfo) ((AdapterView<?>) host.find("android:list")).getAdapter().getItem(0);
        assertEquals(1, hall.getModel());
        assertEquals(1, hall.getChannel());
        assertEquals(0, hall.getType());
        assertEquals(19660, hall.getPort());
        host.click("item_more");
        host.click("properties_edit_ll");
        host.click("camera_type_ll");
        host.dialogItem(1);
        host.type("camera_name", "Garage");
        // The model 2 form takes its port in camera_http_port, not the camera_port field used for
        // model 1.
        host.type("camera_http_port", "18080");
        host.type("camera_rtsp", "18554");
        login(StandIns.NB_PWD);
        host.click("head_save");
        toast(R.string.camera_add_success);
        host.back();
        M7CameraInfo garage = (M7CameraInfo) ((AdapterView<?>) host.find("android:list")).getAdapter().getItem(0);
        assertEquals(2, garage.getModel());
        // Editing keeps the camId, so the record is changed in place rather than added again.
        assertEquals(hall.getCamId(), garage.getCamId());
        assertEquals("Garage", shown("ml_item_title"));
    }
    @Test
    public void settingsLoadAndSaveBack() throws Exception {
        signIn(0);
        addByQr();
        host.click("item_more");
        host.click("properties_audio_ll");
        boolean audio = checked("properties_audio_primary");
        host.click("properties_audio_primary");
        host.click("head_save");
        toast(R.string.properties_suc_apply);
        host.click("head_back");
        host.click("properties_audio_ll");
        assertEquals(!audio, checked("properties_audio_primary"));
        host.click("head_back");
        host.click("properties_email_ll");
        // The email page checks the sender first, then the port, each rejection shown by its own
        // toast.
        host.type("properties_md_email_sender", "bad");
        host.click("head_save");
        toast(R.string.properties_md_email_sender_invalid);
        host.type("properties_md_email_sender", "cam@example.com");
        host.type("properties_md_email_port", "");
        host.click("head_save");
        toast(R.string.properties_md_email_port_invalid);
        host.type("properties_md_email_port", "25");
        // The server is saved, then tested. nohost cannot be reached, while smtp.example.org
        // passes.
        host.type("properties_md_email_server", "nohost");
        host.click("head_save");
        host.click("properties_email_test_ll");
        toast(R.string.properties_email_test_err_connect);
        host.type("properties_md_email_server", "smtp.example.org");
        host.click("head_save");
        host.click("properties_email_test_ll");
        toast(R.string.properties_email_test_passed);
        host.click("head_back");
        host.click("properties_email_ll");
        assertEquals("smtp.example.org", shown("properties_md_email_server"));
        host.click("head_back");
        host.click("properties_md_ll");
        host.click("properties_md_area_ln");
        host.click("properties_md_area_del_all");
        // All areas are cleared, then one is drawn by dragging from 0.6 to 0.9 of the preview. Two
        // saves come before the apply toast is checked.
        host.drag("preview_image", 0.6f, 0.6f, 0.9f, 0.9f);
        host.click("head_save");
        host.click("head_save");
        toast(R.string.properties_suc_apply);
        host.click("head_back");
        host.click("properties_md_ll");
        host.click("properties_md_area_ln");
        String areas = ((com.ralvazo.m7.common.M7MDPic) host.find("preview_image")).getAreaString(50);
        // The saved area string starts with area 1 enabled at the drag's start point, and area 2
        // is stored as disabled.
        assertTrue(areas, areas.startsWith("&cmd=setmdattr&-enable=1&-name=1&-x=1152&-y=648"));
        assertTrue(areas, areas.contains("&-enable=0&-name=2"));
        // A drag of zero length at 0.75 only selects the area under it, so deleting the selection
        // disables area 1.
        host.drag("preview_image", 0.75f, 0.75f, 0.75f, 0.75f);
        host.click("properties_md_area_del_selected");
        assertTrue(((com.ralvazo.m7.common.M7MDPic) host.find("preview_image")).getAreaString(50).startsWith("&cmd=setmdattr&-enable=0"));
        host.back();
        host.back();
        int reboots = StandIns.nb.reboots();
        host.click("properties_reboot_ll");
        host.dialog("ok");
        toast(R.string.setup_reboot_success);
        assertEquals(reboots + 1, StandIns.nb.reboots());
        host.click("properties_edit_ll");
        // Clicking camera_alert and backing out must leave the camera stored with alert 0.
        host.click("camera_alert");
        host.back();
        host.back();
        assertEquals(0, ((M7CameraInfo) ((AdapterView<?>) host.find("android:list")).getAdapter().getItem(0)).getAlert());
    }

    @Test
    public void viewOnlyAccountSeesNoCameraSettings() throws Exception {
        signIn(1);
        addByQr();
        host.click("item_more");
        // With flag 1 all six camera-setting rows are hidden, while edit stays available.
        for (String row : new String[] {"properties_email_ll", "properties_md_ll", "properties_audio_ll", "properties_ir_ll",
            "properties_wifi_ll", "properties_reboot_ll"}) {
            assertFalse(row, visible(row));
        }
        assertTrue(visible("properties_edit_ll"));
    }

    @Test
    public void cameraOnWifiOrRelayServesSettings() throws Exception {
        signIn(0);
        M7CameraInfo cam = addByQr();
        // A camera added by QR code here has no relay address. The loop then drives its settings
        // with network off and on.
        assertEquals("", cam.getP2pip());
        for (boolean wifi : new boolean[] {false, true}) {
            host.network(wifi);
            host.click("item_more");
            host.click("properties_ir_ll");
            host.click("properties_ir_night_vision_ln");
            // Item 2 reads back as Color and item 1 as Smart, one per pass, so each pass writes a
            // value different from the last.
            host.dialogItem(wifi ? 1 : 2);
            host.click("head_save");
            toast(R.string.properties_suc_apply);
            host.click("head_back");
            host.click("properties_ir_ll");
            assertEquals(wifi ? "Smart" : "Color", shown("properties_ir_night_vision_text"));
            host.click("head_back");
            host.click("head_back");
        }
    }

    @Test
    public void modelTwoCameraSettingsFollowTheCamera() throws Exception {
        String auth = "Basic " + Base64.getEncoder().encodeToString(
                (StandIns.NB_USER + ":" + StandIns.NB_PWD).getBytes(StandardCharsets.UTF_8));
        // The camera's infrared mode is set to user directly, and the finally block puts it back
        // to auto for the tests that follow.
        nb("/cgi-bin/hi3510/param.cgi?cmd=setinfrared&-infraredstat=user", auth);
        try {
            // With these overrides the app learns this model and chip from the proxy. The settings
            // list must then show the SD card row and hide infrared, without asking for the chip
            // on the UI thread.
            webIni = "[vercfg]\r\nm7ver=\"MYM75MP-HX-1080P\"\r\n";
            m7html = "var chip_type=\"76\";\r\n";
            signInWithModelTwoCamera();
            host.click("item_more");
            assertFalse(askedOnUiThread);
            assertTrue(visible("properties_sdcard_ll"));
            assertFalse(visible("properties_ir_ll"));
            host.click("head_back");
            // Dropping the chip override sends /m7.html on to the camera, after which the infrared
            // row is shown and reads Smart.
            m7html = null;
            host.click("item_more");
            host.click("properties_ir_ll");
            assertEquals("Smart", shown("properties_ir_cut_option"));
            host.click("head_save");
            toast(R.string.properties_suc_apply);
            host.click("head_back");
            host.click("properties_ir_ll");
            assertEquals("Smart", shown("properties_ir_cut_option"));
        } finally {
            nb("/cgi-bin/hi3510/param.cgi?cmd=setinfrared&-infraredstat=auto", auth);
        }
    }

    @Test
    public void rotatingWhileASettingsPageTalksToTheCamera() throws Exception {
        signInWithModelTwoCamera();
        // A short settle timeout means the host stops waiting before the held 2.5 s answer
        // arrives, so the rotation happens mid-request.
        host.settleTimeoutMs = 1000;
        // Each page is paired with part of the address of its first camera request. That request
        // is held while the page is rotated.
        String[][] pages = {{"properties_email_ll", "getsmtpattr"}, {"properties_ir_ll", "getinfrared"},
            {"properties_audio_ll", "getaencattr"}, {"properties_md_ll", "getmdattr"}, {"properties_wifi_ll", "getwirelessattr"},
            {"properties_md_ll", "snap.jpg"}};
        for (String[] page : pages) {
            // hold is never reset, so it keeps the last page's value until the test ends.
            hold = page[1];
            host.click("item_more");
            host.click(page[0]);
            if (page[1].equals("snap.jpg")) {
                // For snap.jpg the motion page must first finish loading, then its area editor is
                // opened, which is the page that fetches the snapshot.
                Jobs.waitFor(host, () -> visible("head_save"), 10);
                host.click("properties_md_area_ln");
            }
            // the page is made again while the camera has not answered; its answer must not fail
            host.rotate();
            // Three seconds outlast the 2.5 s hold, so the late answer arrives at the rebuilt
            // page.
            host.waitSeconds(3);
            if (!visible("item_more")) {
                host.back();
            }
        }
    }
}
