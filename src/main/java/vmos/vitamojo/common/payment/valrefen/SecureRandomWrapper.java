package vmos.vitamojo.common.payment.valrefen;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;

public class SecureRandomWrapper {

    private static final String HASH_ALGORITHM = "MD5";
    /**
     * 15 * 60 * 1000 = 900000 ms, the default exclusive upper bound for generated values.
     */
    private static final int MAX_TIME_WAIT_MS = 15 * 60 * 1000;

    private SecureRandom randomGenerator;
    private final int maxTimeMilliseconds;

    /**
     * Create a secure random wrapper with a seed
     * @param seed of secure random generator
     */
    public SecureRandomWrapper(String seed) {
        this(seed, MAX_TIME_WAIT_MS);
    }

    /**
     * Create a secure random wrapper with a seed and a user set bound on the random generator
     * @param seed of secure random generator
     * @param boundMax max possible return from the generator (bound is [0, bound))
     */
    public SecureRandomWrapper(String seed, int boundMax) {
        // boundMax must be positive. Otherwise nextInt throws IllegalArgumentException on the
        // first call to generateBoundedRandomLong.
        maxTimeMilliseconds = boundMax;
        if (seed != null) {
            try {
                MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);

                // Appending the current time makes the seed differ between wrappers built from the
                // same string.
                String seedString = seed + new Date().getTime();
                byte[] digest = md.digest(seedString.getBytes(StandardCharsets.UTF_8));
                randomGenerator = new SecureRandom(digest);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();

                randomGenerator = new SecureRandom();
            }
        } else {
            byte[] bytes = {(byte) new Date().getTime()};
            randomGenerator = new SecureRandom(bytes);

        }
    }

    public long generateBoundedRandomLong() {
        // The result lies in [0, maxTimeMilliseconds) and is widened to long; with the default
        // bound it is 0 to 899999.
        return randomGenerator.nextInt(maxTimeMilliseconds);
    }
}
