package com.ralvazo.m7;

import android.widget.TextView;



import m7host.M7Host;
import m7host.StandIns;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the job tests share: fresh cloud accounts, signing in through the screens, reading the screen. */
final class CloudJobs {
    private CloudJobs() {
    }

    /** A new account on the cloud stand-in (started if needed), with this password. */
    static String account(String pwd) {
        StandIns.start();
        String email = "u" + System.nanoTime() + "@example.com";
        StandIns.cloud.addAccount(email, pwd, "Test", "User");
        return email;
    }

    /** The host with a fresh app. */
    static M7Host host() throws Exception {
        StandIns.start();
        M7Host host = new M7Host();
        host.launch();
        return host;
    }

    /** Launches the app and signs in on the sign-in screen. */
    static M7Host signIn(String email, String pwd) throws Exception {
        M7Host host = host();
        host.type("email", email);
        host.type("password", pwd);
        host.click("btn_signin");
        return host;
    }

    static void drawer(M7Host host, String item) throws Exception {
        host.click("head_menu");
        host.click(item);
    }

    static boolean shown(M7Host host, String id) {
        try {
            host.find(id);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static String textOf(M7Host host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
