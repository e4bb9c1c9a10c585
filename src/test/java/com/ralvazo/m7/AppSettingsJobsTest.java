/*
 * Drives the app's settings through the real screens with an M7Host, each test starting from an
 * account signed in through CloudJobs. The notification test sets a switch and the quiet-hours
 * start, then reads them back after reopening the page and after a full relaunch. The recreation
 * test rebuilds the screen under the open time picker and expects the camera list with no dialog
 * left. The last test fills and clears the cache, checks About, and walks the drawer entries.
 */
package com.ralvazo.m7;

import static com.ralvazo.m7.CloudJobs.account;
import static com.ralvazo.m7.CloudJobs.drawer;
import static com.ralvazo.m7.CloudJobs.signIn;
import static com.ralvazo.m7.CloudJobs.text;
import static com.ralvazo.m7.CloudJobs.textOf;
import static com.ralvazo.m7.CloudJobs.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.common.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import m7host.M7Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app settings: notifications and quiet hours, cache, About, the drawer. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsJobsTest {

    @Test
    public void notificationSwitchesAndQuietHoursAreKept() throws Exception {
        M7Host host = signIn(account("pw"), "pw");
        drawer(host, "id_main_menu_settings");
        host.click("settings_notificatoin_setting_ll");
        // A click toggles the switch, and assertPage expects it off afterwards, so this turns
        // sound off from an on state. Vibrate is never clicked and is expected to stay on.
        host.click("notifications_sound");
        host.click("notificatoin_nodisturb_start_ll");
        // The picker is switched to its text-input mode so that hour and minute can be typed
        // instead of dialled.
        host.click("android:toggle_mode");
        host.type("android:input_hour", "10");
        host.type("android:input_minute", "30");
        host.dialog("ok");
        String start = textOf(host, "notificatoin_nodisturb_start");
        // Only the prefix is pinned, so whatever the label shows after 10:30 is left free. The
        // full text is kept so later reads must match it exactly.
        assertTrue(start, start.startsWith("10:30"));

        // Leaving and reopening the page means the views are rebuilt, so the values must come from
        // what was saved, not from the widgets.
        host.click("head_back");
        host.click("settings_notificatoin_setting_ll");
        assertPage(host, start);
        host.click("head_back");
        // The second back ends on a confirmation dialog. After "ok", launch starts the app again,
        // so the final check proves the settings survive a restart.
        host.back();
        host.back();
        host.dialog("ok");
        host.launch();
        drawer(host, "id_main_menu_settings");
        host.click("settings_notificatoin_setting_ll");
        assertPage(host, start);
    }

    @Test
    public void theSystemRecreatingTheQuietHoursPickerKeepsTheApp() throws Exception {
        M7Host host = signIn(account("pw"), "pw");
        drawer(host, "id_main_menu_settings");
        host.click("settings_notificatoin_setting_ll");
        host.click("notificatoin_nodisturb_start_ll");
        // as after a change of language (Main handles a turn itself): its pages come back through their bare constructors
        host.current().recreate();
        host.settle();
        // A recreation that breaks the app would leave no list title, or would leave the picker
        // dialog up. The title of the list page and a null dialog show that the activity came back
        // whole.
        assertEquals(text(R.string.title_list), textOf(host, "head_title"));
        assertNull(host.dialog());
    }

    /**
     * The minute is also read from AppContext, so the stored 30 must match the typed "30", not
     * just the label.
     */
    private static void assertPage(M7Host host, String start) {
        assertFalse(((CompoundButton) host.find("notifications_sound")).isChecked());
        assertTrue(((CompoundButton) host.find("notifications_vibrate")).isChecked());
        assertEquals(start, textOf(host, "notificatoin_nodisturb_start"));
        assertEquals(30, AppContext.getAppContext().getNotificationNotDisturbStartM());
    }

    @Test
    public void cacheAboutAndDrawer() throws Exception {
        M7Host host = signIn(account("pw"), "pw");
        // A 3000-byte file in the live-picture folder makes the cache non-empty before the page
        // opens. It is backdated by 60000 ms (one minute).
        File pic = new File(AppContext.getAppContext().getLivePicPath(), "cam.jpg");
        Files.write(pic.toPath(), new byte[3000]);
        pic.setLastModified(System.currentTimeMillis() - 60000);
        drawer(host, "id_main_menu_settings");
        // formatFileSize(0) gives the text shown for an empty cache, so the assertions never
        // depend on how sizes are formatted.
        assertNotEquals(FileUtils.formatFileSize(0), textOf(host, "cache_size"));
        host.click("settings_clear_cache_ll");
        host.dialog("ok");
        assertEquals(text(R.string.clear_cache_success), toast());
        assertEquals(FileUtils.formatFileSize(0), textOf(host, "cache_size"));
        // Clearing must remove the file itself, not just reset the shown size.
        assertFalse(pic.exists());

        host.click("settigs_about_ll");
        String about = host.screen();
        // About must show the versionName from the package info and the current calendar year.
        assertTrue(about, about.contains("Version " + AppContext.getAppContext().getPackageInfo().versionName));
        assertTrue(about, about.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        host.back();

        drawer(host, "id_main_menu_search");
        assertEquals(text(R.string.title_search), textOf(host, "head_title"));
        drawer(host, "id_main_menu_buy");
        // The buy entry opens an outside page rather than a screen, so only the last address
        // recorded by the host is checked.
        assertEquals("http://www.camera-shop.example/", host.urls.get(host.urls.size() - 1));
        drawer(host, "id_main_menu_settings");
        // Each drawer entry is checked by the header title of the page it lands on.
        assertEquals(text(R.string.title_sys_settings), textOf(host, "head_title"));
        drawer(host, "id_main_menu_camlist");
        assertEquals(text(R.string.title_list), textOf(host, "head_title"));
    }
}
