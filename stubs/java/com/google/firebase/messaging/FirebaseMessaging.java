// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging): one random token per install, kept in memory.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new Task<String>(token, null);
    }

    public Task<Void> deleteToken() {
        return new Task<Void>(null, null);
    }
}
