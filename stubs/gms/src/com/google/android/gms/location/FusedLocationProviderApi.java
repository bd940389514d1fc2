package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the fused location provider: hands each listener the positions that Android's
 * LocationManager reports on this device (GPS and network), starting with the last known one.
 */
public class FusedLocationProviderApi {

    private final Map<LocationListener, Registration> registrations = new HashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager manager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Registration registration = new Registration(client, manager, listener);
        registrations.put(listener, registration);
        Location last = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!manager.getAllProviders().contains(provider)) continue;
            // Only the fastest interval is used, as the minimum time; the interval and priority
            // are ignored here, unlike the fused provider.
            manager.requestLocationUpdates(provider, request.getFastestInterval(), 0, registration,
                    Looper.getMainLooper());
            Location known = manager.getLastKnownLocation(provider);
            if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
        }
        // The newest last known position is sent at once on the calling thread, which the fused
        // provider does not do.
        if (last != null) listener.onLocationChanged(last);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Registration registration = registrations.remove(listener);
        if (registration != null) registration.manager.removeUpdates(registration);
    }

    /**
     * Called when a client disconnects: its listeners get no more positions.
     */
    public void removeAll(GoogleApiClient client) {
        Iterator<Registration> it = registrations.values().iterator();
        while (it.hasNext()) {
            Registration registration = it.next();
            if (registration.client == client) {
                registration.manager.removeUpdates(registration);
                it.remove();
            }
        }
    }

    private static class Registration implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationManager manager;
        final LocationListener listener;

        Registration(GoogleApiClient client, LocationManager manager, LocationListener listener) {
            this.client = client;
            this.manager = manager;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
