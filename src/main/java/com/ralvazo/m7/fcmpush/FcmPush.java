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
        final AppContext ac = (AppContext) context.getApplicationContext();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(final Task<String> task) {
                if (!task.isSuccessful()) {
                    M7Common.M7Debug(TAG, "no token");
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            M7Result r = ApiClient.registerPush(ac, task.getResult());
                            M7Common.M7Debug(TAG, "register: " + r.success + " " + r.message);
                        } catch (Exception e) {
                            M7Common.M7Debug(TAG, "register error " + e);
                        }
                    }
                }).start();
            }
        });
    }

    public static void unRegister() {
        AppContext ac = AppContext.getAppContext();
        final String uid = ac.getLoginUid(), pwd = ac.GetLoginPwd64();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(final Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            M7Result r = ApiClient.unregisterPush(uid, pwd, task.getResult());
                            M7Common.M7Debug(TAG, "unregister: " + r.success + " " + r.message);
                        } catch (Exception e) {
                            M7Common.M7Debug(TAG, "unregister error " + e);
                        }
                    }
                }).start();
            }
        });
    }
}
