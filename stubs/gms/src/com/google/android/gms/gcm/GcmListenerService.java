package com.google.android.gms.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google Cloud Messaging's GcmListenerService: each message that GcmReceiver hands
 * on reaches onMessageReceived on a worker thread, with the sender in extra "from" and the
 * message's data as the extras.
 */
public abstract class GcmListenerService extends IntentService {

    public GcmListenerService() {
        super("GcmListenerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle data = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        onMessageReceived(data.getString("from"), data);
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
