package lk.hire1.passenger.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binding always throws UnsupportedOperationException.
 */
public class Hire1InstanceIDListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
