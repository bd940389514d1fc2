/*
 * Adds a fixed set of session headers to each request Retrofit sends through it: date stamp,
 * access key, Content-MD5, Authorization, client name, version and JSON content type. All values
 * are captured at construction, so every request through one instance carries the same X-Date.
 */
package lk.hire1.passenger.api;

import retrofit.RequestInterceptor;

public class SessionRequestInterceptor implements RequestInterceptor {
    private String accessKey;
    private String md5Key;
    private String tokenKey;
    private long timestamp;


    public SessionRequestInterceptor(String accessKey, String md5Key, String tokenKey, long timeStamp) {
        this.accessKey = accessKey;
        this.md5Key = md5Key;
        this.tokenKey = tokenKey;
        this.timestamp = timeStamp;
    }


    @Override
    public void intercept(RequestFacade request) {
        // The long timestamp is sent as its decimal string.
        request.addHeader("X-Date", String.valueOf(timestamp));
        request.addHeader("X-Access", accessKey);
        request.addHeader("Content-MD5", md5Key);
        request.addHeader("Authorization", tokenKey);
        request.addHeader("CLIENT", "ANDROID");
        request.addHeader("VERSION", "3.3.0");
        request.addHeader("Content-Type", "application/json");
    }


}
