// Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth): hands out the sign-in Intent the host answers.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        return new Task<Void>(null, null);
    }
}
