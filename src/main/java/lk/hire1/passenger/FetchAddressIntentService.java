package lk.hire1.passenger;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Binder;
import android.os.IBinder;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import lk.hire1.passenger.events.LocationEvents;

/**
 * Reverse-geocodes the LatLng in extra "LOCATION" and delivers the address twice: as a
 * LocationAddressReceivedEvent on the bus, and to the client bound through LocalBinder. A client
 * that registers after the address of the look-up asked for last was found gets it at once.
 */
public class FetchAddressIntentService extends IntentService {

    public interface OnAddressReceivedListener {
        void onAddressReceive(String address);
    }

    public class LocalBinder extends Binder {
        public FetchAddressIntentService getServiceInstance() {
            return FetchAddressIntentService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private OnAddressReceivedListener client;
    private String lastAddress;
    private int pendingLookUps;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            // The held address is for an earlier point once a new look-up is asked for.
            pendingLookUps++;
            lastAddress = null;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public synchronized void registerClient(OnAddressReceivedListener client) {
        this.client = client;
        if (lastAddress != null) client.onAddressReceive(lastAddress);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LatLng location = intent.getParcelableExtra("LOCATION");
        String address = getString(R.string.no_location);
        try {
            List<Address> addresses = new Geocoder(this, Locale.getDefault())
                    .getFromLocation(location.latitude, location.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                // getMaxAddressLineIndex() is the index of the last line, so include it.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                    sb.append(addresses.get(0).getAddressLine(i)).append(" ");
                }
                address = sb.toString().trim();
            }
        } catch (IOException e) {
            // No geocoding service: the address stays unknown.
        }
        Hire1EventBus.post(new LocationEvents.LocationAddressReceivedEvent(address));
        synchronized (this) {
            // Only the look-up asked for last reaches the client, which may be a newer screen.
            if (--pendingLookUps == 0) {
                lastAddress = address;
                if (client != null) client.onAddressReceive(address);
            }
        }
    }
}
