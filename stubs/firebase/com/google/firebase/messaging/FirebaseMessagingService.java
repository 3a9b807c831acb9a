/*
 * Stand-in for Firebase Messaging's FirebaseMessagingService, which no reachable registry serves.
 * It is a plain Service with the two callbacks the app overrides; nothing here talks to Firebase,
 * so a run delivers tokens and messages by calling them, as the real library would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Nothing here invokes these callbacks, unlike the real service, which dispatches delivered
 * intents to them.
 */
public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override public IBinder onBind(Intent intent) { return null; }
}
