/*
 * Keeps app-wide state for the passenger app as a process singleton. Trip details picked on
 * screens (pickup, drop-off, job ids, statuses, vehicle types, fares, layout heights) live in
 * plain fields. Auth info, login data, passenger, ride, courier, shopping and the GCM token are
 * stored as Gson JSON in private SharedPreferences. onCreate must run first, since it opens the
 * preferences every getter reads and publishes the instance through getHire1App. getRetrofitClient
 * and getProxyRetrofitClient build signed REST adapters: the body is serialized to JSON and hashed
 * with MD5, and an HMAC-SHA1 over method, hash, timestamp and versioned path goes with the access
 * key to SessionRequestInterceptor.
 */
package lk.hire1.passenger;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lk.hire1.passenger.api.SessionRequestInterceptor;
import lk.hire1.passenger.data.AuthInfo;
import lk.hire1.passenger.data.Hire1Location;
import lk.hire1.passenger.data.LoginRequestBody;
import lk.hire1.passenger.data.Passenger;
import lk.hire1.passenger.models.Courier;
import lk.hire1.passenger.models.Ride;
import lk.hire1.passenger.models.Shopping;
import lk.hire1.passenger.types.JobStatus;
import lk.hire1.passenger.types.PaymentType;
import lk.hire1.passenger.types.VehicleType;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class Hire1App extends Application {

    /**
     * Set at the end of onCreate, so static callers that run earlier get null.
     */
    private static Hire1App hire1App;

    /**
     * Held only in memory, unlike the preference-backed objects, so this and the other plain
     * fields are lost when the process is recreated.
     */
    private Hire1Location driverLocation;
    private Location currentLocation;

    private final String TAG = "lk.hire1.passenger";
    /**
     * Preference keys; each save/get pair below writes and reads the entry under the same key, so
     * changing a key strands data already stored under the old one.
     */
    private final String KEY_PASSENGER = "ride";
    private final String KEY_RIDE = "passenger";
    private final String KEY_COURIER = "courier";
    private final String KEY_SHOP = "SHOP";
    private final String KEY_LOGIN = "login";
    private final String KEY_AUTH = "authinfo";
    private final String KEY_GCM = "gcm";

    /**
     * Stays -1 until setMinTime is called.
     */
    private Integer minTime = -1;
    private String fixedFair;
    private String additionalFair;

    private LatLng pickUpLocation;
    private String pickupLocationAddress;
    private LatLng dropOffLocation;
    private String dropOffLocationAddress;

    private String taxiJobId;
    private VehicleType taxiType;
    private String courierJobId;
    private PaymentType paymentType;
    private VehicleType courierType;

    private JobStatus hireJobStatus;
    private JobStatus courierJobStatus;
    private JobStatus shopJobStatus;
    private String shopJobId;

    private SharedPreferences preferences;

    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * These heights are zero until set and are touched only through the accessors below.
     */
    private int bottomHeightCourier;
    private int topHeightCourier;
    private int topHeightTaxi;
    private int bottomHeightTaxi;

    public static Hire1App getHire1App() {
        return hire1App;
    }

    public Hire1Location getDriverLocation() {
        return driverLocation;
    }

    public void setDriverLocation(Hire1Location driverLocation) {
        this.driverLocation = driverLocation;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    /**
     * minTime is already whole, so Math.ceil returns it unchanged: 7 gives 7 and the default gives
     * -1. A null stored by setMinTime throws NullPointerException on unboxing here.
     */
    public Integer getMinTime() {
        return (int) Math.ceil(minTime);
    }

    public void setMinTime(Integer minTime) {
        this.minTime = minTime;
    }

    public String getFixedFair() {
        return fixedFair;
    }

    public void setFixedFair(String fixedFair) {
        this.fixedFair = fixedFair;
    }

    public String getAdditionalFair() {
        return additionalFair;
    }

    public void setAdditionalFair(String additionalFair) {
        this.additionalFair = additionalFair;
    }

    public LatLng getPickUpLocation() {
        return pickUpLocation;
    }

    public void setPickUpLocation(LatLng pickUpLocation) {
        this.pickUpLocation = pickUpLocation;
    }

    public String getPickUpLocationAddress() {
        return pickupLocationAddress;
    }

    public void setPickUpLocationAddress(String pickUpLocationAddress) {
        this.pickupLocationAddress = pickUpLocationAddress;
    }

    /**
     * Gson returns null for the empty default, so this is null until saveAuthInfo has run. Each
     * call parses a fresh object, so edits to it are not stored until it is passed back to
     * saveAuthInfo.
     */
    public AuthInfo getAuthInfo() {
        Gson gson = new Gson();
        String json = preferences.getString(KEY_AUTH, "");
        return gson.fromJson(json, AuthInfo.class);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk asynchronously, so a
     * following getAuthInfo already sees the new value.
     */
    public void saveAuthInfo(AuthInfo authInfo) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_AUTH, objectToString(authInfo));
        editor.apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting is set up before logUser below, which tags reports with the stored
        // passenger.
        Fabric.with(this, new Crashlytics());
        Hire1EventBus.register(this);
        // Must come before getPassenger and every other preference access; the preference file is
        // named after the package.
        preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // Default vehicle choices until a screen changes them.
        setTaxiType(VehicleType.TUK);
        setCourierType(VehicleType.BIKE);
        setCurrentLocation(null);

        // A null result means no passenger has been saved yet, so nothing is logged.
        if (getPassenger() != null) logUser(getPassenger());

        hire1App = this;
    }

    /**
     * Signs one request with the stored auth info. The timestamp is whole seconds (1234567 ms
     * gives 1234), and the MD5 is of the Gson JSON of o. The adapter carries headers computed for
     * this body, method and endpoint, so it matches only the request built from the same three
     * values. With no stored auth info the access key is the empty string and generateSignature
     * yields an empty token.
     */
    public RestAdapter getRetrofitClient(Object o, String method, String endPoint) {
        long timeStamp = System.currentTimeMillis() / 1000;
        String body = objectToString(o);
        String accessKey = "";
        if (getAuthInfo() != null) {
            accessKey = getAuthInfo().getAccessKey();
        }
        String md5 = toMD5(body);
        String token = generateSignature(Long.toString(timeStamp), method, md5, endPoint);
        return new RestAdapter.Builder()
                .setEndpoint(getString(R.string.baseURL))
                .setClient(new OkClient(new OkHttpClient()))
                .setRequestInterceptor(new SessionRequestInterceptor(accessKey, md5, token, timeStamp))
                .build();
    }

    /**
     * Works like getRetrofitClient but takes the access and secret keys from string resources, so
     * it does not depend on stored auth info.
     */
    public RestAdapter getProxyRetrofitClient(Object o, String method, String endPoint) {
        long timeStamp = System.currentTimeMillis() / 1000;
        String body = objectToString(o);
        String md5 = toMD5(body);
        String token = generateProxySignature(String.valueOf(timeStamp), method, md5, endPoint);
        return new RestAdapter.Builder()
                .setEndpoint(getString(R.string.baseURL))
                .setClient(new OkClient(new OkHttpClient()))
                .setRequestInterceptor(new SessionRequestInterceptor(getString(R.string.access_key), md5, token, timeStamp))
                .build();
    }

    /**
     * Returns the 32-character lower-case hex MD5 of the string's default-charset bytes. Each byte
     * is masked to 0..255 and padded to two digits: byte -1 becomes "ff" and 10 becomes "0a".
     * Returns null if hashing throws.
     */
    private String toMD5(String request) {

        String hash = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(request.getBytes());
            byte[] hash_bytes = digester.digest();
            StringBuilder sb = new StringBuilder();
            for (byte hash_byte : hash_bytes) {
                sb.append(String.format("%02x", hash_byte & 0xff));
            }
            hash = sb.toString();
        } catch (Exception e) {
        }
        return hash;
    }

    /**
     * The text to sign is four newline-separated lines: method, body MD5, timestamp, then the
     * api_version resource joined to the endpoint. Any failure, including a null getAuthInfo, is
     * swallowed and gives the empty string.
     */
    private String generateSignature(String time, String method, String md5, String endpoint) {
        String baseUrl = getString(R.string.api_version) + endpoint;
        String plainSignature = method + "\n" + md5 + "\n" + time + "\n" + baseUrl;
        String signature = "";
        try {
            // trim drops the newline that Base64.DEFAULT appends. A 20-byte HMAC-SHA1 encodes to
            // 28 characters, below the 76-character wrap, so that newline is the only one.
            signature = generateSignature(getAuthInfo().getSecretKey(), plainSignature).trim();
        } catch (Exception e) {
        }
        return signature;
    }

    private String generateProxySignature(String time, String method, String md5, String endpoint) {
        String baseUrl = getString(R.string.api_version) + endpoint;
        String plainSignature = method + "\n" + md5 + "\n" + time + "\n" + baseUrl;
        String signature = "";
        try {
            signature = generateSignature(getString(R.string.secret_key), plainSignature).trim();
        } catch (Exception e) {
        }
        return signature;
    }

    private String generateSignature(String key, String plainSignature) throws UnsupportedEncodingException, NoSuchAlgorithmException, SignatureException, InvalidKeyException {
        return Base64.encodeToString(signStringWithKey(plainSignature, key), Base64.DEFAULT);
    }

    /**
     * Both key and message are UTF-8 encoded before HmacSHA1 is computed; the result is 20 bytes.
     */
    public byte[] signStringWithKey(String stringToSign, String key)
            throws UnsupportedEncodingException, SignatureException, InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA1");
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF8"), "HmacSHA1");
        mac.init(secret_key);
        return mac.doFinal(stringToSign.getBytes("UTF8"));
    }

    /**
     * A new Gson is built on each call; a null body serializes to "null", which is what then gets
     * hashed.
     */
    private String objectToString(Object body) {
        Gson gson = new Gson();
        return gson.toJson(body);
    }

    public void saveCourier(Courier courier) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_COURIER, objectToString(courier));
        editor.apply();
    }

    public Courier getCourier() {
        Gson gson = new Gson();
        String json = preferences.getString(KEY_COURIER, "");
        return gson.fromJson(json, Courier.class);
    }

    public void saveShopping(Shopping shopping) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_SHOP, objectToString(shopping));
        editor.apply();
    }

    public Shopping getShopping() {
        Gson gson = new Gson();
        String json = preferences.getString(KEY_SHOP, "");
        return gson.fromJson(json, Shopping.class);
    }

    /**
     * Tags crash reports with this passenger before storing it; passenger must be non-null because
     * logUser dereferences it.
     */
    public void savePassenger(Passenger passenger) {
        logUser(passenger);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_PASSENGER, objectToString(passenger));
        editor.apply();
    }

    /**
     * Null when nothing is stored; onCreate checks for that before logging.
     */
    public Passenger getPassenger() {
        Gson gson = new Gson();
        String json = preferences.getString(KEY_PASSENGER, "");
        return gson.fromJson(json, Passenger.class);
    }

    public void saveRide(Ride ride) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_RIDE, objectToString(ride));
        editor.apply();
    }

    public Ride getRide() {
        Gson gson = new Gson();
        String json = preferences.getString(KEY_RIDE, "");
        return gson.fromJson(json, Ride.class);
    }

    public void saveGCMToken(String token) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_GCM, token);
        editor.apply();
    }

    /**
     * Returns an empty string, not null, when no token is stored; HomeActivity uses emptiness to
     * decide whether to register.
     */
    public String getGCMToken() {
        return preferences.getString(KEY_GCM, "");
    }

    /**
     * Attaches the passenger's id, email, name and phone as Crashlytics keys, so later crash
     * reports carry them.
     */
    private void logUser(Passenger passenger) {
        Crashlytics.setString("ID", passenger.getId());
        Crashlytics.setString("Email", passenger.getEmail());
        Crashlytics.setString("Name", passenger.getName());
        Crashlytics.setString("Phone", passenger.getPhone());
    }

    public void saveLoginData(LoginRequestBody loginRequestBody) {
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(loginRequestBody);
        editor.putString(KEY_LOGIN, json);
        editor.apply();
    }

    public LoginRequestBody getLoginData() {
        Gson gson = new Gson();
        String json = preferences.getString(KEY_LOGIN, "");
        return gson.fromJson(json, LoginRequestBody.class);
    }

    /**
     * Removes the saved login and replaces the auth info with the user id, access key and secret
     * key from string resources, so signed requests still have a key after logout. isLoginSaved
     * returns false once this editor's apply has run.
     */
    public void deleteLoginData() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(KEY_LOGIN);
        saveAuthInfo(new AuthInfo(getString(R.string.user_id), getString(R.string.access_key), getString(R.string.secret_key)));
        editor.apply();
    }

    /**
     * Checks only that the key exists, so a stored JSON "null" still counts as saved.
     */
    public boolean isLoginSaved() {
        return preferences.contains(KEY_LOGIN);
    }

    /**
     * Returns true only when Play Services reports SUCCESS. Otherwise it returns false, after
     * first showing the resolution dialog over activity when the error is user-resolvable.
     */
    boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns false when there is no active network and counts a connecting network as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    public LatLng getDropOffLocation() {
        return dropOffLocation;
    }

    public void setDropOffLocation(LatLng dropOffLocation) {
        this.dropOffLocation = dropOffLocation;
    }

    public String getDropOffLocationAddress() {
        return dropOffLocationAddress;
    }

    public void setDropOffLocationAddress(String dropOffLocationAddress) {
        this.dropOffLocationAddress = dropOffLocationAddress;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public String getCourierJobId() {
        return courierJobId;
    }

    public void setCourierJobId(String courierJobId) {
        this.courierJobId = courierJobId;
    }

    public JobStatus getHireJobStatus() {
        return hireJobStatus;
    }

    public void setHireJobStatus(JobStatus hireJobStatus) {
        this.hireJobStatus = hireJobStatus;
    }

    public JobStatus getCourierJobStatus() {
        return courierJobStatus;
    }

    public void setCourierJobStatus(JobStatus courierJobStatus) {
        this.courierJobStatus = courierJobStatus;
    }

    public JobStatus getShopJobStatus() {
        return shopJobStatus;
    }

    public void setShopJobStatus(JobStatus shopJobStatus) {
        this.shopJobStatus = shopJobStatus;
    }

    public String getShopJobId() {
        return shopJobId;
    }

    public void setShopJobId(String shopJobId) {
        this.shopJobId = shopJobId;
    }

    public String getTaxiJobId() {
        return taxiJobId;
    }

    public void setTaxiJobId(String taxiJobId) {
        this.taxiJobId = taxiJobId;
    }

    public VehicleType getTaxiType() {
        return taxiType;
    }

    public void setTaxiType(VehicleType taxiType) {
        this.taxiType = taxiType;
    }

    public VehicleType getCourierType() {
        return courierType;
    }

    public void setCourierType(VehicleType courierType) {
        this.courierType = courierType;
    }

    public int getBottomHeightCourier() {
        return bottomHeightCourier;
    }

    public void setBottomHeightCourier(int bottomHeightCourier) {
        this.bottomHeightCourier = bottomHeightCourier;
    }

    public int getTopHeightCourier() {
        return topHeightCourier;
    }

    public void setTopHeightCourier(int topHeightCourier) {
        this.topHeightCourier = topHeightCourier;
    }

    public int getTopHeightTaxi() {
        return topHeightTaxi;
    }

    public void setTopHeightTaxi(int topHeightTaxi) {
        this.topHeightTaxi = topHeightTaxi;
    }

    public int getBottomHeightTaxi() {
        return bottomHeightTaxi;
    }

    public void setBottomHeightTaxi(int bottomHeightTaxi) {
        this.bottomHeightTaxi = bottomHeightTaxi;
    }

    /**
     * Returns the application-level Context, which outlives any Activity.
     */
    public Context getAppContext() {
        return getApplicationContext();
    }
}
