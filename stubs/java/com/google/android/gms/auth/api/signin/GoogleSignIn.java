// Stand-in for Google Sign-In's GoogleSignIn (play-services-auth): the host answers the sign-in Intent through accountResult.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    public static final int SIGN_IN_CANCELLED = 12501;
    private static final String EXTRA_EMAIL = "email";
    private static final String EXTRA_ID_TOKEN = "id_token";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Any result without an email counts here as a cancel with status 12501, unlike Google's,
        // which reads the real status.
        if (data == null || data.getStringExtra(EXTRA_EMAIL) == null) {
            return new Task<GoogleSignInAccount>(null, new ApiException(SIGN_IN_CANCELLED));
        }
        return new Task<GoogleSignInAccount>(new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_ID_TOKEN)), null);
    }

    public static Intent accountResult(String email, String idToken) {
        return new Intent().putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_ID_TOKEN, idToken);
    }
}
