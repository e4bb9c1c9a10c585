/*
 * Fetches the Firebase Messaging token and sends it to the app's API as a push_register or
 * push_unregister call, along with the signed-in user's id and stored password value. init and
 * unRegister both go through send. send waits for the token asynchronously, then makes the API
 * call on a new thread. Every failure is only logged, and nothing is retried.
 */
package com.ralvazo.m7.fcmpush;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralvazo.m7.app.ApiClient;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.data.M7Result;

/**
 * Registers and unregisters this device's messaging token with the cloud, which pushes the
 * signed-in user's camera alerts to it.
 */
public class FcmPush {
    private static final String TAG = "FcmPush";

    public static void init(Context context) {
        // The application context must be an AppContext, or this cast throws ClassCastException.
        send((AppContext) context.getApplicationContext(), true);
    }

    public static void unRegister() {
        send(AppContext.getAppContext(), false);
    }

    /** Takes the signed-in user's credentials now: sign-out clears them right after unRegister. */
    private static void send(AppContext ac, final boolean register) {
        final String uid = ac.getLoginUid(), pwd = ac.GetLoginPwd64();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(final Task<String> task) {
                // Without a token nothing is sent, so registration or unregistration is silently
                // skipped.
                if (!task.isSuccessful()) {
                    M7Common.M7Debug(TAG, "no token");
                    return;
                }
                // Task listeners run on the main thread by default, so the blocking API call is
                // moved to a new thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            M7Result r = ApiClient.pushToken(register ? "push_register" : "push_unregister", uid, pwd, task.getResult());
                            M7Common.M7Debug(TAG, (register ? "register: " : "unregister: ") + r.success + " " + r.message);
                        } catch (Exception e) {
                            M7Common.M7Debug(TAG, "push token error " + e);
                        }
                    }
                }).start();
            }
        });
    }
}
