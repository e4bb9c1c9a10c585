/*
 * Drives the live camera view end to end: each test signs a fresh account in with its camera
 * records through Jobs, opens a camera from the main list and waits for the status text to match a
 * resource string. The tests cover stop and play, rotation and tapping, a pause and resume cycle,
 * other models and an unreachable URL, model 3 on Wi-Fi, reconnecting after StandIns.nb is
 * stopped, PTZ commands, speaker and talk-back, and the saved thumbnail. Tests that stop
 * StandIns.nb restart it in finally so later tests find it running. The @After method clears
 * AppConfig's static so the next test launches signed out.
 */
package com.ralvazo.m7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.common.M7CameraConnection;
import com.ralvazo.m7.ui.M7CameraView;
import com.ralvazo.m7.ui.Main;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import m7host.M7Host;
import m7host.StandIns;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LiveViewJobsTest {
    /**
     * A Jobs.signIn record (model|name|ip|port|rtsp|uid|pwd|p2pip) with an empty p2pip.
     */
    static final String NB2 = "2|Door|127.0.0.1|18080|18554|admin|admin123|";

    /**
     * Opens the first camera of the list and returns only once its status reads connected, waiting
     * up to 15 s.
     */
    static M7Host open(String... cameras) throws Exception {
        M7Host host = Jobs.signIn(Jobs.account(), cameras);
        host.pick("android:list", 0);
        assertTrue(host.current() instanceof M7CameraView);
        waitStatus(host, R.string.status_connected);
        return host;
    }

    static void waitStatus(M7Host host, int status) throws Exception {
        Jobs.waitFor(host, () -> Jobs.text(host, "camera_view_status").equals(Jobs.str(status)), 15);
    }

    static void waitShown(M7Host host, String id) throws Exception {
        Jobs.waitFor(host, () -> Jobs.shown(host, id), 10);
    }

    @After
    public void signedOut() throws Exception {
        Jobs.forgetConfig();
    }

    @Test
    public void liveViewStopPlayLandscapeBack() throws Exception {
        M7Host host = open(NB2);
        // Waits for the video message to disappear, meaning video is showing, before stopping.
        Jobs.waitFor(host, () -> !Jobs.shown(host, "camera_view_video_msg"), 10);
        host.click("main_footbar_stop");
        waitStatus(host, R.string.status_not_connected);
        waitShown(host, "main_footbar_play");
        host.click("main_footbar_play");
        waitStatus(host, R.string.status_connected);
        // In landscape the head and foot bars are expected hidden; a tap on the video frame then
        // brings up main_head_lan, and turning back to portrait restores the foot bar.
        turn(host, "+land");
        assertFalse(Jobs.shown(host, "main_head"));
        assertFalse(Jobs.shown(host, "main_footbar"));
        tap(host, Jobs.view(host, "camera_view_video_frame"));
        assertTrue(Jobs.shown(host, "main_head_lan"));
        turn(host, "+port");
        assertTrue(Jobs.shown(host, "main_footbar"));
        host.back();
        Jobs.waitFor(host, () -> host.current() instanceof Main, 10);
    }

    /** Turns the phone for the camera view alone, which handles the change itself (the host's rotate recreates the list below it). */
    private static void turn(M7Host host, String qualifier) throws Exception {
        RuntimeEnvironment.setQualifiers(qualifier);
        android.content.res.Configuration c = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        // The new configuration is copied into the activity's own resources so that code reading
        // orientation from them sees the change.
        host.current().getResources().getConfiguration().setTo(c);
        host.current().onConfigurationChanged(c);
        host.settle();
    }

    /**
     * Sends a DOWN then an UP at (10, 10), each with matching down and event times, and recycles
     * every event back to the pool once dispatched.
     */
    private static void tap(M7Host host, android.view.View v) throws Exception {
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            long now = android.os.SystemClock.uptimeMillis();
            android.view.MotionEvent ev = android.view.MotionEvent.obtain(now, now, action, 10, 10, 0);
            v.dispatchTouchEvent(ev);
            ev.recycle();
        }
        host.settle();
    }

    /**
     * The Instrumentation calls follow Android's order for leaving and coming back: pause, stop,
     * restart, start, resume.
     */
    @Test
    public void comingBackWhilePlayingLetsStopShowPlay() throws Exception {
        M7Host host = open(NB2);
        M7CameraView view = (M7CameraView) host.current();
        android.app.Instrumentation in = new android.app.Instrumentation();
        in.callActivityOnPause(view);
        in.callActivityOnStop(view);
        in.callActivityOnRestart(view);
        in.callActivityOnStart(view);
        in.callActivityOnResume(view);
        host.settle();
        waitStatus(host, R.string.status_connected);
        host.click("main_footbar_stop");
        // After coming back, stop must still switch the button to play.
        waitShown(host, "main_footbar_play");
    }

    @Test
    public void liveViewOtherModelsAndNoAnswer() throws Exception {
        // Four records: a model 3 relay camera, a model 0 camera and two model 99 RTSP URLs; only
        // the fourth, on port 18999, expects status_connect_failed.
        M7Host host = Jobs.signIn(Jobs.account(), "3|Relay|" + StandIns.NB_ID + StandIns.NB_PIN + "|80|554|admin|admin123|",
                "0|St|127.0.0.1|19660|19554|admin|admin|", "99|Url|rtsp://127.0.0.1:18554/11|0|0|||",
                "99|Away|rtsp://127.0.0.1:18999/11|0|0|||");
        for (int i = 0; i < 4; i++) {
            host.pick("android:list", i);
            waitStatus(host, i < 3 ? R.string.status_connected : R.string.status_connect_failed);
            host.back();
            // Each round goes back to Main before picking the next row, so every camera opens a
            // new view.
            Jobs.waitFor(host, () -> host.current() instanceof Main, 10);
        }
    }

    @Test
    public void model3OnTheLan() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is set before sign-in so the model 3 camera is reached on the LAN.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        String email = Jobs.account();
        M7Host host = Jobs.signIn(email, "3|Lan|" + StandIns.NB_ID + StandIns.NB_PIN + "|80|554|admin|admin123|");
        host.pick("android:list", 0);
        waitStatus(host, R.string.status_connected);
        Jobs.waitFor(host, () -> Jobs.cameras(email).contains("\"p2pip\":\"127.0.0.1\""), 10);
        assertTrue(Jobs.cameras(email).contains("\"port\":18080"));
    }

    @Test
    public void watchdogReconnects() throws Exception {
        M7Host host = open(NB2);
        try {
            StandIns.nb.stop();
            // Within 25 s of StandIns.nb.stop() the view must show its video message and leave the
            // connected status.
            Jobs.waitFor(host, () -> Jobs.shown(host, "camera_view_video_msg")
                    && !Jobs.text(host, "camera_view_status").equals(Jobs.str(R.string.status_connected)), 25);
        } finally {
            StandIns.nb.start();
        }
        // After the restart the view must reconnect on its own, with no click, within 30 s.
        Jobs.waitFor(host, () -> Jobs.text(host, "camera_view_status").equals(Jobs.str(R.string.status_connected))
                && !Jobs.shown(host, "camera_view_video_msg"), 30);
    }

    @Test
    public void panTiltZoom() throws Exception {
        M7Host host = open(NB2);
        // Moves already recorded are skipped through this offset so only this test's commands are
        // compared.
        int before = StandIns.nb.ptzMoves().size();
        host.click("main_footbar_ptz");
        assertTrue(Jobs.shown(host, "ptz_panel_hx"));
        for (String id : new String[] {"ptz_rotate_up", "ptz_rotate_right", "ptz_zoom_in", "ptz_focus_out", "ptz_iris_in"}) {
            host.press(id);
            host.release(id);
        }
        host.click("ptz_preset_dropdownlist_bg");
        // Item index 4 is shown as preset "5" and sent as "preset set 4" and "preset goto 4".
        host.dialogItem(4);
        assertEquals("5", Jobs.text(host, "ptz_preset_dropdownlist"));
        host.click("ptz_preset");
        host.click("ptz_recall");
        host.click("ptz_cruise_default");
        Jobs.waitFor(host, () -> StandIns.nb.ptzMoves().size() >= before + 12, 5);
        List<String> moves = StandIns.nb.ptzMoves();
        // 12 entries: a direction then "stop" for each of the first four buttons, a lone "stop"
        // for the iris button, then preset set, preset goto and home.
        assertEquals(List.of("up", "stop", "right", "stop", "zoomin", "stop", "focusout", "stop", "stop", "preset set 4", "preset goto 4", "home"),
                moves.subList(before, moves.size()));
        host.click("main_footbar_ptz");
        assertFalse(Jobs.shown(host, "ptz_panel_hx"));
    }

    @Test
    public void noPtzPanelWithoutPtzRight() throws Exception {
        String email = Jobs.account();
        // With the account's app flag set to 2, the PTZ button is expected not to open the panel.
        StandIns.cloud.setAppFlag(email, 2);
        M7Host host = Jobs.signIn(email, NB2);
        host.pick("android:list", 0);
        waitStatus(host, R.string.status_connected);
        host.click("main_footbar_ptz");
        assertFalse(Jobs.shown(host, "ptz_panel_hx"));
    }

    @Test
    public void speakerOnOff() throws Exception {
        String email = Jobs.account();
        M7Host host = Jobs.signIn(email, NB2);
        host.pick("android:list", 0);
        waitStatus(host, R.string.status_connected);
        // The player's volume is read as 100 with the speaker on and 0 after muting, and each
        // switch is also saved to the cloud record as audio 1 or 0.
        assertEquals(100, volume(host));
        host.click("main_footbar_audio_on");
        assertTrue(Jobs.shown(host, "main_footbar_audio_off"));
        assertEquals(0, volume(host));
        Jobs.waitFor(host, () -> Jobs.cameras(email).contains("\"audio\":0"), 5);
        host.click("main_footbar_audio_off");
        assertEquals(100, volume(host));
        Jobs.waitFor(host, () -> Jobs.cameras(email).contains("\"audio\":1"), 5);
    }

    /**
     * Reads M7CameraView's connection field and then the player's volume field by reflection;
     * getDeclaredField looks only at the player's runtime class, so a field declared in a
     * superclass is not found.
     */
    private static int volume(M7Host host) throws Exception {
        Field f = M7CameraView.class.getDeclaredField("connection");
        f.setAccessible(true);
        Object player = ((M7CameraConnection) f.get(host.current())).getVlcPlayer();
        Field v = player.getClass().getDeclaredField("volume");
        v.setAccessible(true);
        return v.getInt(player);
    }

    @Test
    public void talkBack() throws Exception {
        M7Host host = open(NB2);
        host.click("main_footbar_talk_off");
        // The first talk click has no RECORD_AUDIO grant, so it only requests that permission and
        // talk stays off.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(host.current()).getLastRequestedPermission().requestedPermissions[0]);
        host.back();
        assertTrue(Jobs.shown(host, "main_footbar_talk_off"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        long bytes = StandIns.nb.talkBytes();
        host.click("main_footbar_talk_off");
        assertTrue(Jobs.shown(host, "main_footbar_talk_on"));
        // With the permission granted, more than 1000 bytes must reach StandIns.nb within 5 s.
        Jobs.waitFor(host, () -> StandIns.nb.talkBytes() > bytes + 1000, 5);
        host.click("main_footbar_talk_on");
        assertTrue(Jobs.shown(host, "main_footbar_talk_off"));
        // The 0.5 s wait lets data already sent arrive before the count is taken; the count must
        // then hold for a full second.
        host.waitSeconds(0.5);
        long stopped = StandIns.nb.talkBytes();
        host.waitSeconds(1);
        assertEquals(stopped, StandIns.nb.talkBytes());
        host.click("main_footbar_talk_off");
        assertTrue(Jobs.shown(host, "main_footbar_talk_on"));
        // After dropTalk the button is expected to fall back to talk_off by itself.
        StandIns.nb.dropTalk();
        waitShown(host, "main_footbar_talk_off");
    }

    @Test
    public void thumbnail() throws Exception {
        M7Host host = open(NB2);
        Jobs.waitFor(host, () -> new File(AppContext.getAppContext().getLivePicPath()).list().length > 0, 5);
        File[] shot = new File(AppContext.getAppContext().getLivePicPath()).listFiles();
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decoding bounds only reads the image size without loading the pixels; the shot is
        // expected to be 640 by 360.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shot[0].getPath(), o);
        assertEquals(640, o.outWidth);
        assertEquals(360, o.outHeight);
        host.back();
        Jobs.waitFor(host, () -> host.current() instanceof Main, 10);
        assertNotNull(((ImageView) host.find("ml_item_thumbnail")).getDrawable());
        assertTrue(((ImageView) host.find("ml_item_thumbnail")).getDrawable() instanceof BitmapDrawable);
    }
}
