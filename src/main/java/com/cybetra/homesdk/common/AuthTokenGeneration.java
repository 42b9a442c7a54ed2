/*
 * Builds a signed authorization value for a GET request to /auth/token. getCurrentTimestamp yields
 * a UTC time to the minute, and getAuthMessage puts it into a newline-separated string to sign.
 * getAuthData signs that string with HMAC-SHA256 under the secret key and prepends a fixed prefix
 * and the access key. The caller passes the timestamp in, so one value can be formatted once and
 * reused.
 */
package com.cybetra.homesdk.common;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AuthTokenGeneration {

    private static final String HMAC256_ALGORITHM = "HmacSHA256";

    private static final String TAG = "AuthTokenGenerationUtil";

    public static String getCurrentTimestamp() {
        final TimeZone tz = TimeZone.getTimeZone("UTC");
        // The pattern stops at minutes, so 14:05:59 UTC formats as "...T14:05Z". A new formatter
        // is built on each call because SimpleDateFormat is not thread-safe.
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        df.setTimeZone(tz);
        return df.format(new Date());
    }

    public static String getAuthMessage(String timestamp) {
        // The fields are method, an empty field, content type, timestamp and path, joined by "\n".
        // The empty field is why "\n\n" appears.
        return "GET\n\napplication/json\n" + timestamp + "\n/auth/token";
    }

    public static String getAuthData(String timestamp, String accessKey, String secretKey) {
        String data = getAuthMessage(timestamp);
        // The result is the literal prefix, then accessKey, then ":v0-" and the base64 digest. If
        // signing fails, the digest part is empty and only the prefix and access key remain.
        return "Elo " + accessKey + generateHashWithHmac256(data, secretKey);
    }

    public static String generateHashWithHmac256(String message, String keyString) {
        String digest = "";
        try {
            // getBytes uses the platform default charset. The 32-byte HMAC-SHA256 output encodes
            // to 44 base64 characters, and NO_WRAP keeps them on one line.
            digest = ":v0-" + Base64.encodeToString(convertToHmac(HMAC256_ALGORITHM, keyString.getBytes(), message.getBytes()), Base64.NO_WRAP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return digest;
    }

    public static byte[] convertToHmac(String algorithm, byte[] key, byte[] content) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(content);
    }
}
