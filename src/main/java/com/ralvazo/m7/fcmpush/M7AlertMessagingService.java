package com.ralvazo.m7.fcmpush;

import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.common.M7Common;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives alert push messages and keeps an unread count per camera channel.
 */
public class M7AlertMessagingService extends FirebaseMessagingService {
    private static final String TAG = "M7AlertMessagingService";
    private static final Map<String, Integer> alertCounts = new HashMap<String, Integer>();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        M7Common.M7Debug(TAG, "message received");
    }

    public static void ResetAlertCount(String camId, int channel) {
        String key = camId + "_" + channel;
        synchronized (alertCounts) {
            alertCounts.remove(key);
        }
        NotificationManager nm = (NotificationManager) AppContext.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(key.hashCode());
        }
    }
}
