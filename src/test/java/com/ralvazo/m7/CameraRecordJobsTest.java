/*
 * Tests the camera list and the add, edit and delete of cameras stored only as cloud records, plus
 * how ApiClient reacts when the cloud server fails. Each test signs in through CloudJobs or Jobs
 * and drives the real screens, checking what is shown against what the cloud server holds, read
 * back through ApiClient. One test stops the cloud server mid-test and starts it again on the same
 * port. Another turns AppContext.logout_401 on and off to show when an HTTP 401 signs the user
 * out.
 */
package com.ralvazo.m7;

import static com.ralvazo.m7.CloudJobs.account;
import static com.ralvazo.m7.CloudJobs.drawer;
import static com.ralvazo.m7.CloudJobs.shown;
import static com.ralvazo.m7.CloudJobs.signIn;
import static com.ralvazo.m7.CloudJobs.text;
import static com.ralvazo.m7.CloudJobs.textOf;
import static com.ralvazo.m7.CloudJobs.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ralvazo.m7.app.ApiClient;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.app.AppException;
import com.ralvazo.m7.app.AppManager;
import com.ralvazo.m7.ui.Login;
import com.ralvazo.m7.ui.Main;

import java.io.FileOutputStream;
import java.io.OutputStream;

import m7cloud.CloudServer;
import m7host.M7Host;
import m7host.StandIns;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The camera list and the records of cameras that need no device, and ApiClient's failures under them. */
@RunWith(RobolectricTestRunner.class)
public class CameraRecordJobsTest {

    @Test
    public void cameraListShowsNoCameraFailsWhileTheServerIsDownAndReloads() throws Exception {
        String email = account("pw");
        M7Host host = signIn(email, "pw");
        assertTrue(shown(host, "layout_no_camera"));

        // With the server stopped, going to settings and back reloads the list, which fails with
        // the network toast. The reload button is shown in place of the empty-list layout.
        StandIns.cloud.stop();
        try {
            drawer(host, "id_main_menu_settings");
            drawer(host, "id_main_menu_camlist");
            assertEquals("Network error, please check the connection.", toast());
            assertTrue(shown(host, "layout_reload_btn"));
            assertFalse(shown(host, "layout_no_camera"));
        } finally {
            // In finally, so the later tests get a running server with the demo account even if an
            // assertion fails.
            StandIns.cloud = CloudServer.start(CloudServer.PORT);
            StandIns.cloud.addAccount("demo@example.com", "demo1234", "Demo", "User");
        }
        // The restarted server is given this test's account again before the reload below.
        StandIns.cloud.addAccount(email, "pw", "Test", "User");
        // A model 99 record whose ip holds an RTSP address, saved straight through ApiClient. The
        // list shows the address as its subtitle.
        JSONObject cam = new JSONObject().put("camId", "cam-8").put("model", 99).put("name", "Porch")
                .put("ip", "rtsp://127.0.0.1:18554/live");
        assertTrue(ApiClient.saveCamera(AppContext.getAppContext(), "add", cam).success);
        // A JPEG named after the camId in the live-picture folder is used as the row's thumbnail.
        try (OutputStream out = new FileOutputStream(AppContext.getAppContext().getLivePicPath() + "/cam-8.jpg")) {
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }

        host.click("layout_reload_btn");
        assertEquals("Porch", textOf(host, "ml_item_title"));
        assertEquals("rtsp://127.0.0.1:18554/live", textOf(host, "ml_item_subtitle"));
        assertNotNull(((ImageView) host.find("ml_item_thumbnail")).getDrawable());
        assertFalse(shown(host, "layout_reload_btn"));
        assertFalse(shown(host, "layout_no_camera"));
    }

    @Test
    public void addEditAndDeleteAnRtspCamera() throws Exception {
        M7Host host = signIn(account("pw"), "pw");
        host.click("head_add");
        if (host.pendingResult() != null) {
            host.back(); // the scan screen's camera permission, left unanswered
        }
        host.click("add_manual");
        host.click("camera_type_ll");
        // Type item 4 gives the URL form. The saved record later shows model 99.
        host.dialogItem(4);
        host.click("head_save");
        assertEquals(text(R.string.camera_add_url_empty), toast());
        // An http address is rejected, and only the rtsp one is accepted.
        host.type("camera_url", "http://127.0.0.1/live");
        host.click("head_save");
        assertEquals(text(R.string.camera_add_url_invalid), toast());
        host.type("camera_name", "Porch");
        host.type("camera_url", "rtsp://127.0.0.1:18554/live");
        host.click("head_save");
        assertTrue(host.current() instanceof Main);
        assertEquals("Porch", textOf(host, "ml_item_title"));
        assertFalse(shown(host, "layout_no_camera"));
        // The cloud's own record is checked, not only the list shown on screen.
        JSONObject saved = cameras().getJSONObject(0);
        assertEquals(99, saved.getInt("model"));
        assertEquals("rtsp://127.0.0.1:18554/live", saved.getString("ip"));

        host.click("item_more");
        host.click("properties_edit_ll");
        host.type("camera_name", "Yard");
        host.type("camera_url", "rtsp://127.0.0.1:18554/yard");
        host.click("head_save");
        host.back();
        assertEquals("Yard", textOf(host, "ml_item_title"));
        assertEquals("rtsp://127.0.0.1:18554/yard", textOf(host, "ml_item_subtitle"));
        assertEquals("Yard", cameras().getJSONObject(0).getString("name"));

        host.click("item_more");
        host.click("properties_delete_ll");
        host.dialog("ok");
        assertTrue(host.current() instanceof Main);
        assertTrue(shown(host, "layout_no_camera"));
        assertEquals(0, cameras().length());
    }

    @Test
    public void theEditFormDeletesTheCamera() throws Exception {
        // The account starts with one camera, as the list row and the empty list after the delete
        // show.
        M7Host host = Jobs.signIn(Jobs.account(), "99|Porch|rtsp://127.0.0.1:18554/live|0|0|||");
        host.click("item_more");
        host.click("properties_edit_ll");
        host.click("camera_delete_ll");
        host.dialog("ok");
        host.back();
        assertTrue(host.current() instanceof Main);
        assertTrue(shown(host, "layout_no_camera"));
        assertEquals(0, cameras().length());
    }

    /**
     * Reads the account's cameras from the cloud through ApiClient.
     */
    private static JSONArray cameras() throws Exception {
        return ApiClient.getCameras(AppContext.getAppContext(), 0, 0).data.getJSONArray("cameras");
    }

    @Test
    public void http401SignsOutOnlyWhileLogout401IsSet() throws Exception {
        String email = account("pw");
        M7Host host = signIn(email, "pw");
        // The account is re-added with another password, so the app's saved sign-in draws an HTTP
        // 401 from the cloud.
        StandIns.cloud.addAccount(email, "changed elsewhere", "Test", "User");
        // With logout_401 off, the 401 is only reported by a toast, and the user stays on Main.
        AppContext.logout_401 = false;
        drawer(host, "id_main_menu_settings");
        drawer(host, "id_main_menu_camlist");
        assertEquals("Server error (HTTP 401).", toast());
        assertTrue(host.current() instanceof Main);

        // With it on, the same 401 ends the session: the Login screen opens with the password
        // cleared, and the saved login info is no longer valid.
        AppContext.logout_401 = true;
        host.click("layout_reload_btn");
        assertTrue(host.current() instanceof Login);
        assertFalse(AppContext.getAppContext().isLogin());
        assertEquals("", textOf(host, "password"));
        assertFalse(AppContext.getAppContext().getLoginInfo().IsValid());

        // a 401 that comes while the app has no screen open signs out without one
        AppManager.getAppManager().finishAllActivity();
        // Set again because the sign-out just shown leaves it false, as the final checks also
        // expect.
        AppContext.logout_401 = true;
        try {
            // Called directly with every activity finished. The AppException is expected, and
            // settling lets the sign-out run without opening a screen.
            ApiClient.getCameras(AppContext.getAppContext(), 0, 0);
        } catch (AppException e) {
            // HTTP 401, as expected
        }
        host.settle();
        assertFalse(AppContext.logout_401);
        assertNull(AppManager.getAppManager().currentActivity());
    }
}
