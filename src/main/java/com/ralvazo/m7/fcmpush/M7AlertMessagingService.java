/*
 * Turns each data message into an M7NotificationInfo and broadcasts it within this app's package.
 * It then posts or updates one notification per camera channel. A static map counts alerts per
 * camId_channel key. That key's hashCode is both the notification id and the PendingIntent request
 * code, so a later alert on the same channel replaces the earlier notification and shows a higher
 * count. ResetAlertCount clears a key's count and cancels its notification, so the next alert
 * counts from 1 again.
 */
package com.ralvazo.m7.fcmpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralvazo.m7.R;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7Event;
import com.ralvazo.m7.common.StringUtils;
import com.ralvazo.m7.data.M7NotificationInfo;
import com.ralvazo.m7.ui.M7MDAlert;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives the cloud's alert push messages: hands each alert to an open alert list and, unless
 * notifications are off or the alert falls in the quiet hours, shows a notification per camera
 * channel that counts its alerts and opens the alert's snapshot.
 */
public class M7AlertMessagingService extends FirebaseMessagingService {
    private static final String TAG = "M7AlertMessagingService";
    /**
     * Shared by the message callback and ResetAlertCount callers, so every access is synchronized.
     * It lives only as long as the process does.
     */
    private static final Map<String, Integer> alertCounts = new HashMap<String, Integer>();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        M7NotificationInfo alert = new M7NotificationInfo();
        alert.setCamId(data.get("camId"));
        alert.setChannel(StringUtils.toInt(data.get("channel"), 1));
        alert.setCamName(data.get("camName"));
        alert.setAlertId(data.get("alertId"));
        alert.setAlertTime(data.get("alertTimeStr"));
        alert.setSnapUrl(data.get("snapUrl"));
        alert.setRecordUrl(data.get("recordUrl"));
        M7Common.M7Debug(TAG, "alert " + alert.getAlertId() + " of " + alert.getCamId());

        Intent intent = new Intent(M7Event.AlertAction);
        // Setting the package limits the broadcast to this app's own receivers.
        intent.setPackage(getPackageName());
        intent.putExtra("alert", alert);
        // The broadcast goes out before the notification checks, so open screens get every alert
        // even when notifications are off or it is quiet time.
        sendBroadcast(intent);

        AppContext ac = AppContext.getAppContext();
        // Quiet time is judged by the alert's own time, not by the time the message arrives.
        if (!ac.isNotification() || isQuietTime(ac, alert.getAlertTime())) {
            return;
        }
        String key = alert.getCamId() + "_" + alert.getChannel();
        int count;
        synchronized (alertCounts) {
            // The first alert for a key counts 1, and each later one adds 1 until ResetAlertCount
            // removes the key.
            count = alertCounts.containsKey(key) ? alertCounts.get(key) + 1 : 1;
            alertCounts.put(key, count);
        }
        boolean sound = ac.isNotificationSound(), vibrate = ac.isNotificationVibrate();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel's sound and vibration cannot be changed after the channel is created. So
            // each combination gets its own id, for example m7_alerts_sound for sound without
            // vibration.
            String channelId = "m7_alerts" + (sound ? "_sound" : "") + (vibrate ? "_vibrate" : "");
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.notificatoin_setting),
                    NotificationManager.IMPORTANCE_HIGH);
            if (!sound) {
                // Clearing the sound makes the channel silent, because channels otherwise play the
                // default sound.
                channel.setSound(null, null);
            }
            channel.enableVibration(vibrate);
            // Creating a channel whose id already exists does not change its sound or vibration,
            // so calling this on every message is harmless.
            nm.createNotificationChannel(channel);
            builder = new Notification.Builder(this, channelId);
        } else {
            // Before Android O there are no channels, so sound and vibration come only from
            // setDefaults below.
            builder = new Notification.Builder(this);
        }
        Intent open = new Intent(this, M7MDAlert.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open.putExtra("cam_id", alert.getCamId());
        open.putExtra("alert_id", alert.getAlertId());
        open.putExtra("alert_time", alert.getAlertTimeStr());
        open.putExtra("snap_url", alert.getSnapUrl());
        // The per-key request code keeps each camera channel's PendingIntent separate.
        // FLAG_UPDATE_CURRENT makes it carry the extras of the newest alert.
        PendingIntent pi = PendingIntent.getActivity(this, key.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.logo_default)
                .setContentTitle(alert.getCamName())
                .setContentText(getString(R.string.alert_notification, alert.getAlertTimeLocale(this)))
                .setNumber(count)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0));
        // Reusing the key's id replaces the channel's existing notification instead of adding
        // another.
        nm.notify(key.hashCode(), builder.build());
    }

    /** Quiet hours run from their start up to their end, across midnight when the end comes first. */
    private static boolean isQuietTime(AppContext ac, long time) {
        // Minutes since midnight are compared in the device's time zone. For example, start 22:00
        // (1320) and end 07:00 (420) wrap: 23:30 (1410) and 06:59 (419) are quiet, while 12:00
        // (720) is not. When start equals end, no time is quiet.
        if (!ac.isNotificationNotDisturb()) {
            return false;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int start = ac.getNotificationNotDisturbStartH() * 60 + ac.getNotificationNotDisturbStartM();
        int end = ac.getNotificationNotDisturbEndH() * 60 + ac.getNotificationNotDisturbEndM();
        return start <= end ? now >= start && now < end : now >= start || now < end;
    }

    public static void ResetAlertCount(String camId, int channel) {
        // The key must be built exactly as in onMessageReceived so that it matches the stored
        // count and the notification id.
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
