package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Cloud Messaging's GcmReceiver: hands a received message's extras to the
 * app's own service for com.google.android.c2dm.intent.RECEIVE, as the push service does.
 */
public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent.getAction());
        service.setPackage(context.getPackageName());
        if (intent.getExtras() != null) service.putExtras(intent.getExtras());
        context.startService(service);
    }
}
