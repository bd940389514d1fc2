/*
 * Provides HMAC-SHA1 signing with a string key, returning raw bytes or Base64 text, and an MD5
 * digest as lowercase hex.
 */
package lk.hire1.passenger.rest;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Hire1Crypto {

    public static String generateSignature(String secretKey, String unencryptedSignature) throws UnsupportedEncodingException, NoSuchAlgorithmException, SignatureException, InvalidKeyException {
        // The argument order is swapped in the call: key first here, text first in
        // signStringWithKey. Base64.DEFAULT wraps lines and adds a trailing newline, so the
        // 20-byte HMAC becomes 28 characters plus "\n".
        return Base64.encodeToString(signStringWithKey(unencryptedSignature, secretKey), Base64.DEFAULT);
    }

    public static byte[] signStringWithKey(String stringToSign, String secretKey) throws UnsupportedEncodingException, SignatureException, InvalidKeyException, NoSuchAlgorithmException {
        System.out.println(stringToSign);
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key and the message are both encoded as UTF-8 before the MAC is computed.
        SecretKeySpec secret_key = new SecretKeySpec(secretKey.getBytes("UTF8"), "HmacSHA1");
        mac.init(secret_key);
        byte[] result = mac.doFinal(stringToSign.getBytes("UTF8"));
        System.out.println(Arrays.toString(result));
        return result;
    }

    public static String generateMD5String(String request) {
        String result = null;
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(request.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest)
                hexString.append(String.format("%02x", 0xFF & aMessageDigest));
            result = hexString.toString();

        } catch (Exception ignored) {}

        return result;
    }

}
