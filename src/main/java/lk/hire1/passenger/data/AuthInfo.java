package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The keys a passenger's requests are signed with: the access key goes in X-Access and the
 * secret key signs.
 */
public class AuthInfo {

    @SerializedName("userId")
    @Expose
    private String userId;
    @SerializedName("accessKey")
    @Expose
    private String accessKey;
    @SerializedName("secretKey")
    @Expose
    private String secretKey;

    public AuthInfo(String userId, String accessKey, String secretKey) {
        this.userId = userId;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
