/*
 * Checks the rules beneath the alert flows. Quiet hours must work both across midnight and within
 * a day, and the list must ask the cloud for the local day. Alerts that arrive while the list is
 * open must keep their own thumbnails and leave out other cameras, and the snapshot screen must
 * recover after a failed download. deliver hands a push message straight to the app's messaging
 * service. snapServer runs a local HTTP server whose /slow.jpg waits on the gate latch and whose
 * replies all fail while snapsOk is false. signedOut releases the gate and stops the server after
 * each test.
 */
package com.ralvazo.m7;

import static com.ralvazo.m7.AlertJobsTest.alerts;
import static com.ralvazo.m7.AlertJobsTest.camera;
import static com.ralvazo.m7.AlertJobsTest.ip;
import static com.ralvazo.m7.AlertJobsTest.jpeg;
import static com.ralvazo.m7.AlertJobsTest.today;
import static com.ralvazo.m7.AlertJobsTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.widget.ImageView;

import com.google.firebase.messaging.RemoteMessage;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.common.FileUtils;
import com.ralvazo.m7.fcmpush.M7AlertMessagingService;
import com.ralvazo.m7.ui.M7MDAlert;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import m7host.M7Host;
import m7host.StandIns;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the alert jobs rest on: quiet hours, the local day sent to the cloud, live alerts and thumbnails, refresh. */
@RunWith(RobolectricTestRunner.class)
public class AlertRulesTest {

    private HttpServer snaps;
    /**
     * Released in signedOut too, so no server thread stays blocked on /slow.jpg after a test.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Volatile because the server's pool threads read it while the test thread changes it.
     */
    private volatile boolean snapsOk = true;

    @After
    public void signedOut() throws Exception {
        Jobs.forgetConfig();
        if (snaps != null) {
            gate.countDown();
            snaps.stop(0);
        }
    }

    /** Snapshots on a server of the test's: /slow.jpg waits for the gate; all fail while snapsOk is false. */
    private String snapServer() throws Exception {
        byte[] jpeg = jpeg();
        // Port 0 lets the system pick a free port, which is read back from the address for the
        // base URL.
        snaps = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        snaps.setExecutor(Executors.newCachedThreadPool());
        snaps.createContext("/", x -> {
            if (x.getRequestURI().getPath().equals("/slow.jpg")) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // A length of -1 sends a 404 with no body.
            x.sendResponseHeaders(snapsOk ? 200 : 404, snapsOk ? jpeg.length : -1);
            if (snapsOk) {
                x.getResponseBody().write(jpeg);
            }
            x.close();
        });
        snaps.start();
        return "http://127.0.0.1:" + snaps.getAddress().getPort() + "/";
    }

    /** A push message as the cloud sends it, handed to the app's messaging service. */
    private static void deliver(M7Host host, String camId, String alertId, String snapUrl) throws Exception {
        // The alert time is sent as US-style month/day text in UTC.
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, String> m = new HashMap<>();
        m.put("camId", camId);
        m.put("channel", "1");
        m.put("camName", "Porch");
        m.put("alertId", alertId);
        m.put("alertTimeStr", f.format(new Date()));
        m.put("snapUrl", snapUrl);
        // Calls the service that Robolectric created directly, as a push delivery would; settle
        // then runs the work the app posted.
        Robolectric.setupService(M7AlertMessagingService.class).onMessageReceived(new RemoteMessage(m));
        host.settle();
    }

    private static M7Host signedInWithPush(String email, String cam) throws Exception {
        M7Host host = Jobs.signIn(email, cam);
        Jobs.waitFor(host, () -> StandIns.cloud.pushTokens(email).contains(token()), 10);
        StandIns.cloud.takePushes(token());
        return host;
    }

    @Test
    public void quietHoursMuteAlertsAcrossMidnightAndWithinADay() throws Exception {
        String cam = camera(), email = Jobs.account();
        M7Host host = signedInWithPush(email, cam);
        AppContext ac = AppContext.getAppContext();
        NotificationManager nm = (NotificationManager) ac.getSystemService(Context.NOTIFICATION_SERVICE);
        ac.setConfigNotificationNotDisturb(true);
        // Quiet hours from 23 to 8 wrap past midnight: the 23:30 and 07:30 alerts are muted and
        // only the 12:00 one is shown. All three pushes arrive, but there is one notification with
        // number 1.
        ac.setConfigNotificationNotDisturbStartH(23);
        ac.setConfigNotificationNotDisturbEndH(8);
        for (int minutes : new int[] {23 * 60 + 30, 7 * 60 + 30, 12 * 60}) {
            StandIns.cloud.addAlert(ip(cam), 1, today(minutes), jpeg(), null);
        }
        assertEquals(3, host.push());
        StatusBarNotification[] shown = host.notifications();
        assertEquals(1, shown.length);
        assertTrue(shown[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("12:00 PM"));
        assertEquals(1, shown[0].getNotification().number);

        nm.cancelAll();
        // Clears the alert count for this camera and channel so the next notification's number
        // starts again.
        M7AlertMessagingService.ResetAlertCount(ip(cam), 1);
        // Quiet hours from 12 to 13 lie within one day: the 12:30 alert is muted and the 23:30 one
        // is shown.
        ac.setConfigNotificationNotDisturbStartH(12);
        ac.setConfigNotificationNotDisturbEndH(13);
        StandIns.cloud.addAlert(ip(cam), 1, today(12 * 60 + 30), jpeg(), null);
        StandIns.cloud.addAlert(ip(cam), 1, today(23 * 60 + 30), jpeg(), null);
        assertEquals(2, host.push());
        shown = host.notifications();
        assertEquals(1, shown.length);
        assertTrue(shown[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("11:30 PM"));
    }

    @Test
    public void theListAsksTheCloudForTheLocalDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Under New York time, local midnight is not UTC midnight; the alerts 30 s either side of
        // it must land on different days.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            String cam = camera(), email = Jobs.account();
            String yesterday = StandIns.cloud.addAlert(ip(cam), 1, today(0) - 30000, jpeg(), null);
            String first = StandIns.cloud.addAlert(ip(cam), 1, today(0) + 30000, jpeg(), null);
            M7Host host = Jobs.signIn(email, cam);
            host.click("item_more");
            AlertJobsTest.openList(host, "properties_alert_ll");
            assertEquals(1, alerts(host).size());
            assertEquals(first, alerts(host).get(0).getAlertId());
            host.click("prev");
            Jobs.waitFor(host, () -> alerts(host).size() == 1 && alerts(host).get(0).getAlertId().equals(yesterday), 10);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void liveAlertsKeepTheirOwnThumbnailAndOtherCamerasStayOut() throws Exception {
        String base = snapServer(), cam = camera(), email = Jobs.account();
        M7Host host = Jobs.signIn(email, cam);
        host.click("item_more");
        AlertJobsTest.openList(host, "properties_alert_ll");
        // A longer settle limit, because delivering slow1 leaves a download waiting on the gate.
        host.settleTimeoutMs = 5000;
        deliver(host, ip(cam), "slow1", base + "slow.jpg");
        deliver(host, ip(cam), "fast1", base + "fast.jpg");
        // fast1 is listed first while slow1's snapshot is still held; once the gate opens, slow1's
        // image is saved under its own id.
        assertEquals("fast1", alerts(host).get(0).getAlertId());
        gate.countDown();
        Jobs.waitFor(host, () -> FileUtils.getAlertImage(ip(cam), "slow1") != null, 10);

        // An alert for another camera is not added, so the list still holds two.
        deliver(host, "another" + ip(cam), "other1", base + "fast.jpg");
        assertEquals(2, alerts(host).size());
    }

    @Test
    public void theSnapshotScreenRefreshesAfterAFailedDownload() throws Exception {
        String base = snapServer(), cam = camera(), email = Jobs.account();
        M7Host host = Jobs.signIn(email, cam);
        AppContext.getAppContext().setConfigNotificationNotDisturb(false);
        // All snapshot requests fail, so the screen must show its message and the refresh button;
        // after snapsOk is restored, refresh loads and shows the image.
        snapsOk = false;
        deliver(host, ip(cam), "snap1", base + "snap1.jpg");
        host.tapNotification(0);
        assertTrue(host.current() instanceof M7MDAlert);
        Jobs.waitFor(host, () -> Jobs.shown(host, "preview_image_msg") && Jobs.shown(host, "main_head_refresh"), 10);
        snapsOk = true;
        host.click("main_head_refresh");
        ImageView image = (ImageView) Jobs.view(host, "preview_image");
        Jobs.waitFor(host, () -> image.getDrawable() != null && image.getVisibility() == android.view.View.VISIBLE, 10);
    }
}
