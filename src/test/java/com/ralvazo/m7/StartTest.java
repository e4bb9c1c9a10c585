package com.ralvazo.m7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.ralvazo.m7.ui.Login;

import m7host.M7Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchOpensSignIn() throws Exception {
        M7Host host = new M7Host();
        host.launch();
        assertTrue(host.current() instanceof Login);
        for (String id : new String[] {"email", "password", "btn_signin", "signup", "forgot_password", "btn_locator", "btn_signin_google"}) {
            assertNotNull(id, host.find(id));
        }
        host.click("signup");
        assertNotNull(host.find("password_confirm"));
        host.back();
        assertNotNull(host.find("btn_signin"));
    }

    @Test
    public void signInChecksEmptyFields() throws Exception {
        M7Host host = new M7Host();
        host.launch();
        host.click("btn_signin");
        assertEquals(text(R.string.login_email_empty), ShadowToast.getTextOfLatestToast());
        host.type("email", "someone@example.com");
        host.click("btn_signin");
        assertEquals(text(R.string.login_password_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof Login);
    }

    private static String text(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
