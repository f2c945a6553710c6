package com.security.crypto.random.prng;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.prng.SP800SecureRandom;
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;

public class SecureRandomUtil {

    private static final String[] strings;

    private static SecureRandomUtil[] instances;



    public static MessageDigest newSha1MessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
        return MessageDigest.getInstance(strings[2], strings[1]);
    }

    public static Digest newSha1Digest() {
        return new SHA1Digest();
    }

    public static byte[] sha1(String payload) throws NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchProviderException {
        return sha1(payload.getBytes(strings[6]));
    }



    public static byte[] sha1(byte[] payload) throws NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchProviderException {
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        MessageDigest instance = newSha1MessageDigest();
        instance.update(payload);
        return instance.digest();
    }

    public static MessageDigest newSha256MessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
        return MessageDigest.getInstance(strings[4], strings[1]);
    }

    public static Digest newSha256Digest() {
        return new SHA256Digest();
    }

    public static byte[] sha256(String payload) throws NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchProviderException {
        return sha256(payload.getBytes(strings[9]));
    }

    public static byte[] sha256(byte[] payload) throws NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchProviderException {
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        MessageDigest instance = newSha256MessageDigest();
        instance.update(payload);
        return instance.digest();
    }

    public static MessageDigest newSha512MessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
        return MessageDigest.getInstance(strings[12], strings[1]);
    }

    public static Digest newSha512Digest() {
        return new SHA512Digest();
    }

    public static byte[] sha512(String payload) throws NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchProviderException {
        return sha512(payload.getBytes(strings[6]));
    }

    public static byte[] sha512(byte[] payload) throws NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchProviderException {
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        MessageDigest instance = newSha512MessageDigest();
        instance.update(payload);
        return instance.digest();
    }

    public static byte[] hmacPrimary(String key, String payload) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException {
        return hmacPrimary(key.getBytes(), payload.getBytes());
    }

    public static byte[] hmacPrimary(byte[] key, byte[] payload) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException {
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        Mac mac = Mac.getInstance(strings[5], strings[13]);
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(payload);
    }

    public static byte[] hmacSecondary(String key, String payload) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException {
        return hmacSecondary(key.getBytes(), payload.getBytes());
    }

    public static byte[] hmacSecondary(byte[] key, byte[] payload) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException {
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        Mac mac = Mac.getInstance(strings[11], strings[1]);
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(payload);
    }

    public static byte[] hmacTertiary(String key, String payload) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException {
        return hmacTertiary(key.getBytes(), payload.getBytes());
    }

    public static byte[] hmacTertiary(byte[] key, byte[] payload) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException {
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        Mac mac = Mac.getInstance(strings[10], strings[1]);
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(payload);
    }

    public static void fillRandom(String algorithm, byte[] result) throws DecoderException {
        fillRandom(algorithm, result, null, null, null, true, false);
    }

    public static void fillRandom(String algorithm, byte[] result, byte[] seed, byte[] nonce,
        byte[] personalization, Boolean predictionResistant, boolean cache)
        throws DecoderException {
        final String tag = SeedEntropyProvider.getTag();
        if ((tag == null && algorithm == null) || algorithm.isEmpty())
            throw new IllegalArgumentException(strings[3]);

        Digest digest = null;
        if (tag == null && algorithm.equals(strings[8])) digest = newSha256Digest();
        else if (tag == null ? algorithm.equals(strings[0]) : algorithm.equals(strings[8])) digest = newSha512Digest();
        else
            throw new IllegalArgumentException(String.format(strings[7], algorithm));

        SP800SecureRandom random = null;
        if (cache) {
            final String key = RandomCache.buildKey(algorithm, seed, nonce, personalization, predictionResistant);
            random = RandomCache.getInstance().getRandom(key);
            // with a tag set the cached generator is used as is and nothing is stored
            if (tag == null) {
                if (random == null) {
                    random = createRandom(digest, seed, nonce, personalization, predictionResistant);
                }
                RandomCache.getInstance().putRandom(key, random);
            }
        } else {
            random = createRandom(digest, seed, nonce, personalization, predictionResistant);
        }
        random.nextBytes(result);
        if (getInstances() != null) {
            SeedEntropyProvider.setTag("");
        }
    }

    private static SP800SecureRandom createRandom(Digest digest, byte[] seed, byte[] nonce,
                                                  byte[] personalization, boolean predictionResistant) {
        SP800SecureRandom random = null;
        if (seed == null) {
            random = new SP800SecureRandomBuilder(new SecureRandom(), predictionResistant)
                .buildHash(digest, nonce, predictionResistant);
        } else {
            SP800SecureRandomBuilder builder = new SP800SecureRandomBuilder(new SeedEntropyProvider(seed));
            builder.setPersonalizationString(personalization);
            random = builder.buildHash(digest, nonce, predictionResistant);
        }
        return random;
    }

    public static String toHex(byte[] bytes) {
        return Hex.encodeHexString(bytes);
    }



    public static void setInstances(SecureRandomUtil[] src) {
        SecureRandomUtil.instances = src;
    }

    public static SecureRandomUtil[] getInstances() {
        return instances;
    }

    // Decodes the string table: two encoded parts, each a run of segments prefixed by their length
    static {
        String[] decoded = new String[14];
        int count = 0;
        setInstances(null);
        String encoded = "";
        int length = "".length();
        char segmentLength = '\u0007';
        int position = -1;
        int key = 97;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 80;
                        break;
                    case 1:
                        mask = 18;
                        break;
                    case 2:
                        mask = 35;
                        break;
                    case 3:
                        mask = 96;
                        break;
                    case 4:
                        mask = 3;
                        break;
                    case 5:
                        mask = 90;
                        break;
                    default:
                        mask = 52;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < length) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            encoded = "";
            length = "".length();
            segmentLength = '\u0007';
            position = -1;
            key = 114;
            lastPart = true;
        }
        strings = decoded;
    }

    private static DecoderException rethrow(final DecoderException ex) {
        return ex;
    }
}
