/*
 * Stand-in for Google Play services' GcmListenerService (no registry serves Play services).
 * The push service delivers a message by starting this service with an intent of action
 * com.google.android.c2dm.intent.RECEIVE whose extras are the message's keys and values plus
 * "from" (the sender). Each message is handed to onMessageReceived on a worker thread, one at a
 * time in arrival order, and the service stops itself once the last one is handled.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every RECEIVE intent reaches onMessageReceived here and no other action is
                    // handled; Play services' service also calls onDeletedMessages, onMessageSent
                    // and onSendError.
                    if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
                        Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
                        String from = data.getString("from");
                        data.remove("from");
                        onMessageReceived(from, data);
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
