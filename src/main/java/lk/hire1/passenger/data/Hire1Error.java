/*
 * Error entry read from the "errors" arrays of replies, or built in code through one of its
 * constructors. It holds a message, an optional application code and an HTTP code. getStrMessage
 * picks the text to show: the message if present, otherwise a lookup by code in a map that only
 * the no-argument constructor fills, otherwise a fixed fallback.
 */
package lk.hire1.passenger.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Hire1Error {

    public static String ERROR_MSG = "Couldn't perform the request";
    private static int ERROR_CODE = 1101;
    private static int ERROR_INVALID_PARAM = 1030;
    private static int ERROR_JOB_NOT_FOUND = 1040;
    private static int ERROR_JOB_NOT_ASSIGNED = 1050;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("code")
    @Expose
    private Integer code;

    @SerializedName("httpCode")
    @Expose
    private int httpCode;

    private HashMap<Integer, String> errors;

    public String getMessage() {
        return message;
    }

    public Hire1Error(String strMessage) {
        this.message = strMessage;
    }

    public Hire1Error(String strMessage, Integer code) {
        this.message = strMessage;
        this.code = code;
    }

    /**
     * httpCode is unboxed into an int field, so passing a null Integer throws
     * NullPointerException.
     */
    public Hire1Error(String strMessage, Integer code, Integer httpCode) {
        this.message = strMessage;
        this.code = code;
        this.httpCode = httpCode;
    }

    /**
     * Gson uses a no-argument constructor when one exists, so deserialized errors get this map.
     * The code field is then set from JSON afterwards.
     */
    public Hire1Error() {
        errors = new HashMap<>();
        errors.put(ERROR_INVALID_PARAM, "");
        errors.put(ERROR_JOB_NOT_FOUND, "");
        errors.put(ERROR_JOB_NOT_ASSIGNED, "");
        errors.put(ERROR_CODE, "");
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    /**
     * Resolution order: a non-null message wins. For example, new Hire1Error("Timeout") returns
     * "Timeout". With no message, a non-null code is looked up in the errors map. With neither,
     * the fixed "Unknow Error" text is returned.
     */
    public String getStrMessage() {
        if (message == null) {
            if (code != null) {
                return errors.get(code);
            } else {
                return "Unknow Error";
            }
        } else {
            return message;
        }
    }

    public void setStrMessage(String strMessage) {
        this.message = strMessage;
    }

}
