// Stand-in for Firebase Cloud Messaging's service base class. Pushes arrive as startService
// intents: action "com.google.firebase.MESSAGING_EVENT" with the message fields as String extras
// (see RemoteMessage). They are handled one at a time on a worker thread, as in the real service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        worker.execute(() -> {
            try {
                handle(intent);
            } finally {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    private void handle(Intent intent) {
        if (intent == null) {
            return;
        }
        if ("com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            Map<String, String> fields = new LinkedHashMap<>();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value != null) {
                        fields.put(key, String.valueOf(value));
                    }
                }
            }
            onMessageReceived(new RemoteMessage(fields));
        }
    }
}
