// Stand-in for Firebase's FirebaseMessagingService. Android starts it with what the provider
// delivered: a "token" extra is a new token; otherwise the string extras are a message's data,
// "from" its sender.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        if (extras.containsKey("token")) {
            onNewToken(extras.getString("token"));
        } else {
            Map<String, String> data = new HashMap<String, String>();
            for (String key : extras.keySet()) {
                if (!key.equals("from") && extras.get(key) instanceof String) data.put(key, extras.getString(key));
            }
            onMessageReceived(new RemoteMessage(extras.getString("from"), data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
