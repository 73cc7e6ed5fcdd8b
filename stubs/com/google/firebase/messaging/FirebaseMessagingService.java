/*
 * Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging), which no
 * package registry serves here. Push is an outside service: nothing delivers to it by itself; a test
 * or the start hands a RemoteMessage to the app's subclass through onMessageReceived, as the push
 * service would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
