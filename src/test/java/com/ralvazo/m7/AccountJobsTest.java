/*
 * Exercises the account flows from the user's side under Robolectric. Most tests create an
 * account, drive the Login, Main and settings screens through an M7Host by view id, and check
 * toasts, shown texts, the current activity and the stored sign-in state. Several tests confirm
 * the exit dialog and launch again to prove what survives a relaunch. The last two tests work
 * beneath the screens: restart builds a fresh application object over the same stored settings.
 * The schema test plants a version-5 database and resets the M7Database singleton by reflection so
 * that the app opens that file.
 */
package com.ralvazo.m7;

import static com.ralvazo.m7.CloudJobs.account;
import static com.ralvazo.m7.CloudJobs.drawer;
import static com.ralvazo.m7.CloudJobs.host;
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

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.common.M7Database;
import com.ralvazo.m7.ui.Login;
import com.ralvazo.m7.ui.Main;

import m7host.M7Host;
import m7host.StandIns;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Sign-in, staying signed in, Google, sign-up, forgot password and the account page. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Test
    public void signInShowsTheServersRefusalThenTheCameraList() throws Exception {
        String email = account("right-pw");
        M7Host host = signIn(email, "wrong-pw");
        // The server's own refusal text is appended to the app's error prefix, and the Login
        // screen stays so the password can be typed again.
        assertEquals(text(R.string.login_result_error) + "Incorrect e-mail or password.", toast());
        assertTrue(host.current() instanceof Login);
        host.type("password", "right-pw");
        host.click("btn_signin");
        assertTrue(host.current() instanceof Main);
        assertEquals(text(R.string.title_list), textOf(host, "head_title"));
    }

    @Test
    public void staysSignedInUntilSignOut() throws Exception {
        String email = account("pw-2");
        M7Host host = signIn(email, "pw-2");
        host.back();
        // Back on Main asks for confirmation; ok closes the app, leaving no current activity, and
        // a launch with the stored sign-in goes straight to Main.
        host.dialog("ok");
        assertNull(host.current());
        host.launch();
        assertTrue(host.current() instanceof Main);

        drawer(host, "id_main_menu_settings");
        host.click("settings_signout_ll");
        assertTrue(host.current() instanceof Login);
        // Signing out empties the password field, and after a relaunch the app shows Login and
        // reports that no one is signed in.
        assertEquals("", textOf(host, "password"));
        host.back();
        assertNull(host.current());
        host.launch();
        assertTrue(host.current() instanceof Login);
        assertFalse(AppContext.getAppContext().isLogin());
    }

    @Test
    public void googleSignIn() throws Exception {
        M7Host host = host();
        host.click("btn_signin_google");
        // A cancelled Google sign-in leaves Login in place; the nanoTime suffix makes the next
        // address new on every run.
        host.googleCancel();
        assertTrue(host.current() instanceof Login);
        String email = "g" + System.nanoTime() + "@gmail.example";
        host.click("btn_signin_google");
        host.google(email, "google-id-token");
        assertTrue(host.current() instanceof Main);
        assertEquals(email, AppContext.getAppContext().getLoginUid());
    }

    @Test
    public void signUpChecksEachFieldThenReturnsToSignIn() throws Exception {
        M7Host host = host();
        host.click("signup");
        String email = "s" + System.nanoTime() + "@example.com";
        // Each step types one field (the first step types none) and expects the toast for the next
        // missing or wrong field. The order is: empty email, invalid email, empty password,
        // confirmation mismatch (the confirmation is still empty), empty first name and empty last
        // name.
        String[][] steps = {{null, null, "" + R.string.login_email_empty}, {"email", "not-an-email", "" + R.string.login_email_invalid},
            {"email", email, "" + R.string.login_password_empty}, {"password", "pw-4", "" + R.string.login_password_cfm_err},
            {"password_confirm", "pw-4", "" + R.string.login_firstname_empty}, {"firstname", "Ann", "" + R.string.login_lastname_empty}};
        for (String[] s : steps) {
            if (s[0] != null) {
                host.type(s[0], s[1]);
            }
            host.click("btn_signup");
            // The string ids are kept as text in the array and parsed back here.
            assertEquals(text(Integer.parseInt(s[2])), toast());
        }
        host.type("lastname", "Lee");
        host.click("btn_signup");
        assertEquals(text(R.string.login_signup_ok), toast());
        // After a successful sign-up the sign-up-only fields hide and the email stays filled in,
        // so only the password is needed to sign in.
        assertFalse(shown(host, "password_confirm"));
        assertEquals(email, textOf(host, "email"));
        host.type("password", "pw-4");
        host.click("btn_signin");
        assertTrue(host.current() instanceof Main);
    }

    @Test
    public void signUpWithATakenEmailShowsTheServersMessage() throws Exception {
        String email = account("pw");
        M7Host host = host();
        host.click("signup");
        for (String[] f : new String[][] {{"email", email}, {"password", "x"}, {"password_confirm", "x"}, {"firstname", "A"}, {"lastname", "B"}}) {
            host.type(f[0], f[1]);
        }
        host.click("btn_signup");
        assertEquals("This e-mail address is already registered.", toast());
        // When the server refuses the sign-up, the form stays in sign-up mode.
        assertTrue(shown(host, "password_confirm"));
    }

    @Test
    public void forgotPassword() throws Exception {
        String email = account("pw-5");
        M7Host host = host();
        host.click("forgot_password");
        // The "nobody-" prefix gives an address with no account behind it.
        host.type("email", "nobody-" + email);
        host.click("btn_get_password");
        assertEquals("No account is registered with this e-mail address.", toast());
        assertEquals(text(R.string.login_forgot_pwd_title), textOf(host, "title_msg"));
        host.type("email", email);
        host.click("btn_get_password");
        assertEquals(text(R.string.login_forgot_pwd_ok), textOf(host, "title_msg"));
        // On success the title shows the confirmation text and the email field is hidden.
        assertFalse(shown(host, "email"));
    }

    @Test
    public void turningThePhoneWhileTheCloudAnswersKeepsTheApp() throws Exception {
        String email = account("pw-6");
        M7Host host = host();
        // The same sequence runs on the forgot-password page and on the sign-up page; the sign-up
        // page also needs its other four fields filled.
        for (String[] page : new String[][] {{"forgot_password", "btn_get_password"}, {"signup", "btn_signup"}}) {
            host.click(page[0]);
            host.type("email", email);
            if (page[0].equals("signup")) {
                for (String f : new String[] {"password", "password_confirm", "firstname", "lastname"}) {
                    host.type(f, "x");
                }
            }
            // the cloud answers each request under its lock: holding it keeps the reply back until the turn
            synchronized (StandIns.cloud) {
                host.click(page[1]);
                host.rotate();
            }
            // Once the lock is released, the held reply arrives after the rotation, and the app
            // must still be on Login with the sign-in button showing.
            host.waitSeconds(1);
            assertTrue(host.current() instanceof Login);
            assertTrue(shown(host, "btn_signin"));
        }
    }

    @Test
    public void accountPageChangesNameEmailPasswordAndAmazonLink() throws Exception {
        String email = account("old pw");
        M7Host host = signIn(email, "old pw");
        drawer(host, "id_main_menu_settings");
        host.click("settings_account_manage_ll");

        host.click("account_name_ll");
        // A first name of only a space is refused as empty.
        host.type("firstname", " ");
        host.click("head_save");
        assertEquals(text(R.string.login_firstname_empty), toast());
        host.type("firstname", "Ann");
        host.type("lastname", "Lee");
        host.click("head_save");
        assertEquals("Ann Lee", textOf(host, "account_name"));

        // edge spaces are part of the password: the stored one must let the next launch sign in
        host.click("account_password_ll");
        host.type("password_old", "old pw");
        host.type("password_new", " new pw ");
        host.type("password_new_cfm", " new pw ");
        host.click("head_save");
        String newEmail = "n-" + email;
        host.click("account_email_ll");
        host.type("email", newEmail);
        // Changing the email asks for the current password, which is now the new one with its edge
        // spaces.
        host.type("password", " new pw ");
        host.click("head_save");
        assertEquals(newEmail, textOf(host, "account_email"));

        host.click("account_amazon_ll");
        // Linking shows the Amazon profile's name; clicking the row again and confirming unlinks
        // it, and the row goes back to the link prompt.
        host.amazon("amzn1.account.T6", "Amy Z", "amy@amazon.example");
        assertEquals("Amy Z", textOf(host, "account_amazon_name"));
        host.click("account_amazon_ll");
        host.dialog("ok");
        assertEquals(text(R.string.account_amazon_link), textOf(host, "account_amazon_alexa"));

        // These backs lead back to the exit confirmation; the relaunch must sign in with the new
        // email and the spaced password.
        host.back();
        host.back();
        host.back();
        host.dialog("ok");
        assertNull(host.current());
        host.launch();
        assertTrue(host.current() instanceof Main);
        assertEquals(newEmail, AppContext.getAppContext().getLoginUid());
    }

    @Test
    public void sessionIsRestoredFromTheStoredAccountOnlyWithItsPassword() throws Exception {
        String email = account("pw-7");
        // Marks the account as subscribed in the cloud, so the restored session reports the paid
        // flag.
        StandIns.cloud.setCvr(email, 1);
        M7Host host = signIn(email, "pw-7");
        host.back();
        host.dialog("ok");

        AppContext restarted = restart();
        assertTrue(restarted.isLogin());
        assertEquals(email, restarted.getLoginUid());
        assertEquals("pw-7", restarted.getLoginPwd());
        assertTrue(restarted.getLoginCVRPaid());
        // With the stored password cleared, the next restart is not signed in even though the
        // account id is still stored.
        restarted.updatePassword("");
        assertFalse(restart().isLogin());
    }

    @Test
    public void firstSignInAfterAnUpdateFromSchema5UploadsTheLocalCameras() throws Exception {
        // Files taken-5 under another account first, so the cloud refuses it when this account
        // uploads.
        Jobs.post(Jobs.account(), "save_camera", "action", "add", "camId", "taken-5", "model", "99", "name", "Gate");
        Context app = RuntimeEnvironment.getApplication();
        java.lang.reflect.Field f = M7Database.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Clears the M7Database singleton so that the next open reads the file planted below.
        f.set(null, null);
        try (SQLiteDatabase old = app.openOrCreateDatabase(M7Database.DB_NAME, 0, null)) {
            // Recreates the schema-5 tables and two cameras directly with SQLite.
            old.execSQL("CREATE TABLE cameras (camId TEXT PRIMARY KEY NOT NULL, model INTEGER, name TEXT, ip TEXT, port INTEGER,"
                    + " rtsp INTEGER, channel INTEGER, type INTEGER, audio INTEGER, uid TEXT, pwd TEXT, picture BLOB, crdt DATETIME)");
            old.execSQL("CREATE TABLE notifications (alertId TEXT PRIMARY KEY NOT NULL, camId TEXT, snapUrl TEXT, alertTime INTEGER)");
            old.execSQL("INSERT INTO cameras (camId, model, name, ip, port, rtsp, channel, type, audio, uid, pwd) VALUES"
                    + " ('mine-5', 99, 'Porch', 'rtsp://127.0.0.1:18554/live', 0, 0, 0, 1, 1, '', ''),"
                    + " ('taken-5', 99, 'Gate', 'rtsp://127.0.0.1:18554/gate', 0, 0, 0, 1, 1, '', '')");
            // Version 5 makes the app's next open run its upgrade from that schema.
            old.setVersion(5);
        }
        try {
            M7Host host = signIn(account("pw-5"), "pw-5");
            assertTrue(host.current() instanceof Main);
            // The uploaded camera, mine-5, is listed on Main under its name.
            assertEquals("Porch", textOf(host, "ml_item_title"));
            // the camera that the cloud refused stays on the phone; the old alert table is gone
            try (SQLiteDatabase db = app.openOrCreateDatabase(M7Database.DB_NAME, 0, null);
                 Cursor c = db.rawQuery("SELECT camId FROM cameras", null);
                 Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE name = 'notifications'", null)) {
                assertTrue(c.moveToFirst());
                assertEquals("taken-5", c.getString(0));
                assertEquals(1, c.getCount());
                assertEquals(0, t.getCount());
            }
        } finally {
            // the next tests' apps open their own database (this one still holds taken-5 to merge)
            f.set(null, null);
        }
    }

    /** A new process: a new application object over the same stored settings. */
    private static AppContext restart() {
        // Attaches the real application's base context through reflection, as the system would;
        // onCreate must then set the static application context.
        AppContext ac = new AppContext();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, ac, "attachBaseContext",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        ac.onCreate();
        assertNotNull(AppContext.getAppContext());
        return ac;
    }
}
