package com.ralvazo.m7.fcmpush;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralvazo.m7.common.M7Common;

/**
 * Registers and unregisters this device for alert push messages.
 */
public class FcmPush {
    private static final String TAG = "FcmPush";

    public static void init(Context context) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                M7Common.M7Debug(TAG, task.isSuccessful() ? "token: " + task.getResult() : "no token");
            }
        });
    }

    public static void unRegister() {
        M7Common.M7Debug(TAG, "delete token");
        FirebaseMessaging.getInstance().deleteToken();
    }
}
