/*
 * Turns each incoming push message into the same notification about the arriving taxi, which opens
 * TaxiActivity when tapped. onMessageReceived logs the message type, stores the application object
 * in a field and then builds the notification. Its custom views read the taxi type and current
 * ride from that object, so the message contents do not change what is shown.
 */
package lk.hire1.passenger.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GcmListenerService;

import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.R;
import lk.hire1.passenger.TaxiActivity;

/**
 * GCM listener for messages from the server
 */
public class Hire1GcmListenerService extends GcmListenerService {

    Hire1App app;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("type");
        Log.d("lk.hire1.passenger", "onMessageReceived Message: " + message);

        // Must be set before createNotification, which reads the taxi type and ride through this
        // field.
        app = (Hire1App) getApplication();
        createNotification();
    }

    // Notification that launches the taxi activity
    private void createNotification() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        Intent taxiIntent = new Intent(this, TaxiActivity.class);
        // SINGLE_TOP reuses a TaxiActivity already on top of the stack rather than starting
        // another; request code 0 with FLAG_UPDATE_CURRENT updates one PendingIntent in place.
        taxiIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, taxiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        builder.setTicker("Your Taxi is Here.");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setAutoCancel(true);

        Notification notification = builder.build();

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.layout_notification);
        // Types other than TUK, MINI and REGULAR keep the tuk image.
        int resId = R.mipmap.tuk_4x;
        switch (app.getTaxiType()) {
            case TUK:
                resId = R.mipmap.tuk_4x;
                break;
            case MINI:
                resId = R.mipmap.nano_4x;
                break;
            case REGULAR:
                resId = R.mipmap.car_4x;
                break;
        }
        contentView.setImageViewResource(R.id.image, resId);
        notification.contentView = contentView;

        // The expanded view needs a current ride with a driver and a vehicle on the application
        // object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.layout_notification_expand);
            expandedView.setTextViewText(R.id.name, app.getRide().getDriver().getName());
            expandedView.setTextViewText(R.id.no, app.getRide().getVehicle().getVehicleRegistrationNumber());
            expandedView.setTextViewText(R.id.desc,
                    app.getRide().getVehicle().getColor() + " " + app.getRide().getVehicle().getMake());
            notification.bigContentView = expandedView;
        }

        NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new message replace the previous notification instead of
        // adding another.
        nm.notify(0, notification);
    }
}
