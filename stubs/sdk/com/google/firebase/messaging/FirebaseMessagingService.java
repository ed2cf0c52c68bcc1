// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. No push service exists here:
// whoever starts the service plays its part by sending
//   action "com.google.firebase.messaging.NEW_TOKEN", string extra "token"  -> onNewToken(token)
//   action "com.google.android.c2dm.intent.RECEIVE", the message as extras -> onMessageReceived
// Both callbacks run on a new background thread named "FirebaseMessagingService" (not on the main
// thread that calls onStartCommand), because subclasses may do network calls in them; a test must
// wait for that thread (or for the callback's effects) before checking results.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        final Bundle extras = intent != null && intent.getExtras() != null
                ? intent.getExtras() : new Bundle();
        if (ACTION_NEW_TOKEN.equals(action) || ACTION_RECEIVE.equals(action)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (ACTION_NEW_TOKEN.equals(action)) {
                        onNewToken(extras.getString("token"));
                    } else {
                        onMessageReceived(new RemoteMessage(extras));
                    }
                }
            }, "FirebaseMessagingService").start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
