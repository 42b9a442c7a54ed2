package com.cybetra.homesdk.accountManager.auth;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds HMAC-SHA256 signed authorization values for the auth token request.
 */
public class AuthTokenGeneration {

    private static final String TAG = "AuthTokenGenerationUtil";
    private static final String HMAC256_ALGORITHM = "HmacSHA256";

    public static String getCurrentTimestamp() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Minute precision with no seconds, so a signature built from this value stays the same
        // within a given UTC minute.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        // UTC makes the literal 'Z' suffix accurate.
        df.setTimeZone(tz);
        return df.format(new Date());
    }

    /**
     * Builds the message that gets signed for the auth token request.
     *
     * @param timestamp The timestamp placed in the signed message
     */
    public static String getAuthMessage(String timestamp) {
        // Layout: "GET", an empty line, "application/json", the timestamp, then "/auth/token". Any
        // change to it changes the signature.
        return "GET"
                + "\n\n"
                + "application/json"
                + "\n"
                + timestamp
                + "\n/auth/token";
    }

    /**
     * Builds the authorization value from the client id and the signed message.
     *
     * @param timestamp  The timestamp placed in the signed message
     * @param clientId   The client id
     * @param hmac256key The key used for the HMAC-SHA256 signature
     * @return The authorization value.
     */
    public static String getAuthData(String timestamp, String clientId, String hmac256key) {
        String authMessage = getAuthMessage(timestamp);
        // No separator is added because the hash starts with ":v0-". On hash failure the result is
        // just "Elo " plus the client ID.
        return "Elo " + clientId + generateHashWithHmac256(authMessage, hmac256key);
    }

    /**
     * Generates hash for the data using the key
     *
     * @param message The data that needs to be signed
     * @param hashKey the key for the hmac
     * @return the Base64 encoded HMAC prefixed with ":v0-", or an empty string on failure
     */
    public static String generateHashWithHmac256(String message, String hashKey) {
        try {
            // Flag 2 is Base64.NO_WRAP. The 32-byte HMAC encodes to 44 characters with no line
            // breaks.
            return ":v0-" + Base64.encodeToString(convertToHmac(HMAC256_ALGORITHM, hashKey.getBytes(), message.getBytes()), 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * @param algo   Name of the algorithm used.
     * @param key    Key For the hmac
     * @param source source that needs to be signed
     * @return byte array containing the HMAC of the source
     * @throws NoSuchAlgorithmException if an specific algo is not supported an exception is thrown
     * @throws InvalidKeyException      if the key is not valid for the algorithm
     */
    public static byte[] convertToHmac(String algo, byte[] key, byte[] source)
            throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(algo);
        // SecretKeySpec rejects a null or empty key with IllegalArgumentException, which is not
        // one of the declared exceptions.
        mac.init(new SecretKeySpec(key, algo));
        return mac.doFinal(source);
    }
}
