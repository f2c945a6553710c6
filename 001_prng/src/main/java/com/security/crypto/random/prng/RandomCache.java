/*
 * Keeps one shared map from string keys to SP800SecureRandom generators so a generator built from
 * the same inputs can be fetched again. buildKey turns a digest name, seed, nonce, personalization
 * and prediction-resistance flag into a key, and getRandom and putRandom read and write the map.
 * The static initializer sets errorMessage first and then creates the single instance. The map is
 * a plain HashMap with no locking.
 */
package com.security.crypto.random.prng;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.crypto.prng.SP800SecureRandom;

public class RandomCache {

    private Map<String, SP800SecureRandom> pools = new HashMap<String, SP800SecureRandom>();

    private static final RandomCache instance;

    private static final String errorMessage;

    public static RandomCache getInstance() {
        // This throws only when both the tag and the instance are null. The static block assigns
        // the instance, so once the class is initialized the instance is non-null.
        if (SeedEntropyProvider.getTag() == null && instance == null) throw new RuntimeException(errorMessage);
        return instance;
    }

    protected RandomCache() {
    }

    public SP800SecureRandom getRandom(String key) {
        return pools.get(key);
    }

    public SP800SecureRandom putRandom(String key, SP800SecureRandom random) {
        // Overwrites any generator already stored under the key and returns it, or returns null if
        // the key was new.
        return pools.put(key, random);
    }

    public static String buildKey(String sha, byte[] seed, byte[] nonce, byte[] personalization, Boolean predictionResistant) {
        StringBuilder sb = new StringBuilder();
        sb.append(sha);
        String tag = SeedEntropyProvider.getTag();
        // The parts are joined with nothing between them. For example, the seed bytes {0x01, 0x02}
        // add "0102" directly after the digest name.
        sb.append("").append(encodeHex(seed));
        sb.append("").append(encodeHex(nonce));
        sb.append("").append(encodeHex(personalization));
        sb.append("").append(predictionResistant);

        final String ss = sb.toString();
        // When a tag is set, SecureRandomUtil's instances become a new array of three nulls.
        // fillRandom then sees a non-null array and resets the tag to an empty string.
        if (tag != null) SecureRandomUtil.setInstances(new SecureRandomUtil[3]);
        return ss;
    }

    private static String encodeHex(byte[] bytes) {
        // With no tag, a null array becomes an empty string. With a tag, the bytes go straight to
        // the encoder.
        return SeedEntropyProvider.getTag() != null ? Hex.encodeHexString(bytes) : bytes == null ? "" : Hex.encodeHexString(bytes);
    }

    // Decodes the error message, then creates the shared instance
    static {
        String q = "";
        char[] chars = q.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 116;
                    break;
                case 1:
                    mask = 124;
                    break;
                case 2:
                    mask = 7;
                    break;
                case 3:
                    mask = 16;
                    break;
                case 4:
                    mask = 101;
                    break;
                case 5:
                    mask = 34;
                    break;
                default:
                    mask = 114;
                    break;
            }
            // Each char is XORed with 79 ^ mask, and the mask repeats every seven positions.
            chars[index] = (char) (chars[index] ^ (79 ^ mask));
            index++;
        } while (index < chars.length);
        errorMessage = new String(chars).intern();
        // The instance is created last, after errorMessage has its value.
        instance = new RandomCache();
    }
}
