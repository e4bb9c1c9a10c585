package com.ralvazo.m7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.common.FileUtils;
import com.ralvazo.m7.data.M7NotificationInfo;
import com.ralvazo.m7.ui.M7MDAlert;
import com.ralvazo.m7.ui.M7Notifications;
import com.ralvazo.m7.ui.M7NotificationsNoCVR;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import m7host.M7Host;
import m7host.StandIns;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Motion alerts: the image and video lists, the subscription gate, push notifications, the push registration. */
@RunWith(RobolectricTestRunner.class)
public class AlertJobsTest {

    static final String NB3 = "3|Yard|" + StandIns.NB_ID + StandIns.NB_PIN + "|80|554|admin|admin123|";

    /** A model-3 camera of its own (its id and PIN as the cloud files its alerts). */
    static String camera() {
        // The nanoTime suffix makes each camera's id unique, so alerts stored for other tests
        // never appear in its list.
        return "3|Porch|T" + System.nanoTime() + "|80|554|admin|admin123|";
    }

    static String ip(String camera) {
        // For example, "3|Porch|T123|80|..." gives "T123".
        return camera.split("\\|")[2];
    }

    /** Today's local midnight plus minutes. */
    static long today(int minutes) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The minutes are multiplied as a long; today(90) is 01:30 local time, and today(0) is
        // local midnight.
        return c.getTimeInMillis() + minutes * 60000L;
    }

    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A blank 64×36 image, used only as valid JPEG bytes.
        ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "jpg", b);
        return b.toByteArray();
    }

    /** From the camera's settings, opens its image or video alert list and denies the storage request that it makes. */
    static void openList(M7Host host, String row) throws Exception {
        host.click(row);
        assertTrue(host.current() instanceof M7Notifications);
        // Back dismisses the storage request. The wait ends once the list is hidden, holds alerts
        // or shows no_alerts, or after 10 seconds.
        host.back();
        Jobs.waitFor(host, () -> !Jobs.shown(host, "frame_listview_notifications") || !alerts(host).isEmpty()
                || Jobs.shown(host, "no_alerts"), 10);
    }

    static List<M7NotificationInfo> alerts(M7Host host) {
        ListView l = (ListView) Jobs.view(host, "frame_listview_notifications");
        List<M7NotificationInfo> out = new ArrayList<>();
        // The adapter may still be null before the first load, and rows that are not alerts are
        // skipped.
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
            if (l.getItemAtPosition(i) instanceof M7NotificationInfo) {
                out.add((M7NotificationInfo) l.getItemAtPosition(i));
            }
        }
        return out;
    }

    static String token() {
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    @After
    public void signedOut() throws Exception {
        Jobs.forgetConfig();
    }

    @Test
    public void imageAlertsByDayNewestFirstWithPagingThumbnailsAndDownload() throws Exception {
        String cam = camera(), email = Jobs.account();
        // 21 alerts at 00:01 to 00:21 today, one more than the first page of 20 holds.
        for (int i = 1; i <= 21; i++) {
            StandIns.cloud.addAlert(ip(cam), 1, today(i), jpeg(), null);
        }
        M7Host host = Jobs.signIn(email, cam);
        host.click("item_more");
        openList(host, "properties_alert_ll");
        List<M7NotificationInfo> page = alerts(host);
        assertEquals(20, page.size());
        assertTrue(page.get(0).getAlertTime() > page.get(1).getAlertTime());
        // Picking position 20, just past the first page's 20 alerts, loads the next page; the
        // single extra alert is the oldest, today(1).
        host.pick("frame_listview_notifications", 20);
        Jobs.waitFor(host, () -> alerts(host).size() == 21, 10);
        HashSet<String> ids = new HashSet<>();
        alerts(host).forEach(a -> ids.add(a.getAlertId()));
        // A set of 21 distinct ids shows that no alert repeats across the two pages.
        assertEquals(21, ids.size());
        assertEquals(today(1), alerts(host).get(20).getAlertTime());

        String id = page.get(0).getAlertId();
        // Waits for the thumbnail to be cached before opening the alert and downloading its image.
        Jobs.waitFor(host, () -> FileUtils.getAlertImage(ip(cam), id) != null, 10);
        host.click("alert_root");
        host.click("download");
        assertEquals(Jobs.str(R.string.alert_download_image_ok), shadowOf((android.app.AlertDialog) host.dialog()).getMessage());
        assertTrue(new File(AppContext.getAppContext().getDownloadPath(ip(cam), false), id + ".jpg").length() > 0);
        host.dialog("ok");

        String newer = StandIns.cloud.addAlert(ip(cam), 1, today(30), jpeg(), null);
        // Pulling the list down reloads it: the first page is 20 again, and the newest alert
        // (00:30) is on top.
        host.drag("frame_listview_notifications", 0.5f, 0.05f, 0.5f, 0.95f);
        Jobs.waitFor(host, () -> alerts(host).size() == 20 && alerts(host).get(0).getAlertId().equals(newer), 10);

        host.click("prev");
        // The previous day has no alerts, and the date label no longer reads today.
        Jobs.waitFor(host, () -> Jobs.shown(host, "no_alerts"), 10);
        assertEquals(Jobs.str(R.string.alert_load_nodata), Jobs.text(host, "no_alerts"));
        assertNotEquals(Jobs.str(R.string.today), Jobs.text(host, "date"));
    }

    @Test
    public void videoAlertsNeedTheSubscriptionThenPlayInPlaceAndDownload() throws Exception {
        String cam = camera(), email = Jobs.account();
        // The video bytes are arbitrary; the download is compared byte for byte.
        byte[] video = "a short mp4".getBytes();
        StandIns.cloud.addAlert(ip(cam), 1, today(1), jpeg(), video);
        StandIns.cloud.addAlert(ip(cam), 1, today(2), jpeg(), null);
        M7Host host = Jobs.signIn(email, cam);
        host.click("item_more");
        // Without the subscription, the video row opens the gate screen, whose activate button
        // opens an http link.
        host.click("properties_alert_v_ll");
        assertTrue(host.current() instanceof M7NotificationsNoCVR);
        host.click("id_activate_cvr");
        assertTrue(host.urls.toString(), host.urls.get(host.urls.size() - 1).startsWith("http"));
        host.back();

        StandIns.cloud.setCvr(email, 1);
        openList(host, "properties_alert_v_ll");
        // Only the alert that has a video is listed, one of the two stored.
        assertEquals(1, alerts(host).size());
        M7NotificationInfo alert = alerts(host).get(0);
        host.click("alert_root");
        WebView player = (WebView) Jobs.view(host, "alert_video");
        // The player loads HTML whose source is the alert's record URL.
        assertTrue(shadowOf(player).getLastLoadDataWithBaseURL().data.contains("src='" + alert.getRecordUrl() + "'"));
        host.click("download");
        assertEquals(Jobs.str(R.string.alert_download_video_ok), shadowOf((android.app.AlertDialog) host.dialog()).getMessage());
        File saved = new File(AppContext.getAppContext().getDownloadPath(ip(cam), true), alert.getAlertId() + ".mp4");
        assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void motionPushesANotificationThatOpensTheSnapshotAndReachesTheOpenList() throws Exception {
        String email = Jobs.account();
        M7Host host = Jobs.signIn(email, NB3);
        AppContext ac = AppContext.getAppContext();
        // Quiet hours and sound are both off, so the notification must show, without sound.
        ac.setConfigNotificationNotDisturb(false);
        ac.setConfigNotificationSound(false);
        Jobs.waitFor(host, () -> StandIns.cloud.pushTokens(email).contains(token()), 10);
        StandIns.cloud.takePushes(token());

        StandIns.nb.motion();
        // One motion gives one push and one notification, titled with the camera's name.
        assertEquals(1, host.push());
        StatusBarNotification[] shown = host.notifications();
        assertEquals(1, shown.length);
        Notification n = shown[0].getNotification();
        assertEquals("Yard", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        NotificationManager nm = (NotificationManager) ac.getSystemService(Context.NOTIFICATION_SERVICE);
        // With sound off, the channel has no sound but still vibrates.
        assertNull(nm.getNotificationChannel(n.getChannelId()).getSound());
        assertTrue(nm.getNotificationChannel(n.getChannelId()).shouldVibrate());

        host.tapNotification(0);
        assertTrue(host.current() instanceof M7MDAlert);
        ImageView image = (ImageView) host.find("preview_image");
        Jobs.waitFor(host, () -> image.getDrawable() != null, 10);
        // A pinch by 2 scales the snapshot to 2, and a leftward drag moves it left.
        host.pinch("camera_view_video_frame", 2);
        assertEquals(2f, image.getScaleX(), 0.01f);
        host.drag("camera_view_video_frame", 0.5f, 0.5f, 0.2f, 0.5f);
        assertTrue(image.getTranslationX() < 0);
        host.back();

        // With notifications off, the push still arrives but nothing is shown.
        ac.setConfigNotification(false);
        StandIns.nb.motion();
        assertEquals(1, host.push());
        assertEquals(0, host.notifications().length);

        host.click("item_more");
        openList(host, "properties_alert_ll");
        int before = alerts(host).size();
        // With the list open, a push adds the new alert at the top, so the count grows by one.
        String id = StandIns.nb.motion();
        host.push();
        assertEquals(before + 1, alerts(host).size());
        assertEquals(id, alerts(host).get(0).getAlertId());
    }

    @Test
    public void signOutAndNotificationsOffRemoveTheRegistration() throws Exception {
        String email = Jobs.account();
        M7Host host = Jobs.signIn(email);
        Jobs.waitFor(host, () -> StandIns.cloud.pushTokens(email).contains(token()), 10);
        CloudJobs.drawer(host, "id_main_menu_settings");
        host.click("settings_notificatoin_setting_ll");
        // Turning notifications off removes the token from the cloud, and turning them on
        // registers it again; signing out removes it as well.
        host.click("notifications_enable");
        Jobs.waitFor(host, () -> StandIns.cloud.pushTokens(email).isEmpty(), 10);
        host.click("notifications_enable");
        Jobs.waitFor(host, () -> StandIns.cloud.pushTokens(email).contains(token()), 10);
        host.click("head_back");
        host.click("settings_signout_ll");
        Jobs.waitFor(host, () -> StandIns.cloud.pushTokens(email).isEmpty(), 10);
    }
}
