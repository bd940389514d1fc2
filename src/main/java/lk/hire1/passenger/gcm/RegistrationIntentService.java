/*
 * Fetches the device's messaging token and, when online, uploads it for the signed-in passenger.
 * The token is saved locally only after the server answers with status 200. onHandleIntent runs on
 * the IntentService worker thread, which allows the blocking token request there, while the upload
 * itself is asynchronous. A local completion broadcast follows every attempt, whether or not it
 * succeeded.
 */
package lk.hire1.passenger.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.R;
import lk.hire1.passenger.api.PassengerEndPointsV19;
import lk.hire1.passenger.data.GCMRequestBody;
import lk.hire1.passenger.data.GCMResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Retrieves the GCM token and sends it to the server
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // Blocks until a token is returned or an exception is thrown; failures are only
            // printed, so the broadcast below still goes out.
            final String token = instanceID.getToken(getString(R.string.sender_id),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(getPackageName(), "GCM Registration Token received");

            sendToken(token);
        } catch (Exception ex) {ex.printStackTrace();}

        // Notify that registration is complete.
        Intent registrationComplete = new Intent(getString(R.string.gcm_complete));
        // Sent after the upload is only queued, so receivers cannot take it as proof that the
        // server holds the token.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Send device token to server
     * @param token GCM registration token
     */
    private void sendToken(final String token) {
        final Hire1App app = (Hire1App) getApplication();
        // When offline, nothing is sent and no token is saved.
        if (app.isOnline()) {
            final GCMRequestBody body = new GCMRequestBody(token);
            // The client is built from the same body, method and path as the request that follows;
            // getPassenger() must return a passenger here, as its id is used in both.
            PassengerEndPointsV19 restService = app.getRetrofitClient(body, "POST", "/passenger/device-token/" + app.getPassenger().getId()).create(PassengerEndPointsV19.class);
            restService.registerGCMToken(body, app.getPassenger().getId(), new Callback<GCMResponse>() {
                @Override
                public void success(GCMResponse gcmResponse, Response response) {
                    Log.d(getPackageName(), "GCMResponse response : " + response.getReason());
                    // A success callback with any other status leaves the stored token unchanged.
                    if (response.getStatus() == 200)
                        app.saveGCMToken(token);
                }

                @Override
                public void failure(RetrofitError error) {
                    // Failures are only logged; there is no retry.
                    Crashlytics.log(Log.ERROR, "GCMResponse", error.getMessage());
                }
            });
        }
    }
}
