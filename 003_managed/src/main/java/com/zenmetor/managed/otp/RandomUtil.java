/*
 * Produces random strings, hex and Base64 text, and bounded integers from bytes that a
 * BytesHandler writes into freshly allocated arrays. randomBits packs those bytes into an int,
 * randomInt turns 31 such bits into an unbiased value below a bound, and randomString draws one
 * alphabet index per character through randomInt. randomHexString and randomBase64String skip the
 * integer path and format the filled byte array directly. The character tables come from the
 * static strings array built once when the class loads.
 */
package com.zenmetor.managed.otp;

import com.zenmetor.managed.audit.BytesHandler;

import java.util.Base64;

public final class RandomUtil {

    /**
     * Throwing here keeps the class from being instantiated at all, even through reflection.
     */
    private RandomUtil()
    {
        throw new AssertionError();
    }

    /**
     * Uses the alphabet at strings[0]; the result has exactly stringLength characters.
     */
    public static String randomAlphaNumericString(BytesHandler bytesHandler, int stringLength)
    {
        return randomString(bytesHandler, strings[0], stringLength);
    }

    /**
     * Each character is drawn on its own, so characters can repeat; a stringLength of zero or less
     * gives an empty string, and an empty alphabet makes randomInt throw.
     */
    public static String randomString(BytesHandler bytesHandler, String alphabet, int stringLength)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stringLength; i++) {
            sb.append(alphabet.charAt(randomInt(bytesHandler, alphabet.length())));
        }
        return sb.toString();
    }

    public static int randomBits(BytesHandler bytesHandler, int numBits)
    {
        // Rounds up to whole bytes, e.g. 31 bits needs (31 + 7) / 8 = 4 bytes.
        int numBytes = (numBits + 7) / 8;
        byte[] bytes = new byte[numBytes];
        bytesHandler.handleBytes(bytes);
        int randomBits = 0;
        for (int i = 0; i < bytes.length; i++)
        {
            randomBits <<= 8;
            randomBits += bytes[i] & 0xFF;
        }
        // Drops the surplus low bits, e.g. 4 bytes for 31 bits shifts right by 1, so the result is
        // non-negative; numBits must stay within 1..32 for the int to hold it.
        return randomBits >>> (numBytes * 8 - numBits);
    }

    public static int randomInt(BytesHandler bytesHandler, int n)
    {
        if (n <= 0) {
            throw new IllegalArgumentException();
        }

        // Returns a value in [0, n); n must be positive.
        int bits = randomBits(bytesHandler, 31);
        // True only when n is a power of two, since n & -n isolates the lowest set bit.
        if ((n & -n) == n)
        {
            // Scales the 31 bits to the top log2(n) bits, e.g. n = 16 and bits = 2^31 - 1 gives
            // 15.
            return (int) ((n * (long)bits) >> 31);
        }

        int val = bits % n;
        // The sum overflows negative when bits lies in the last partial block of n values, e.g. n
        // = 10, bits = 2147483647, val = 7 gives 2147483649; rejecting such draws removes modulo
        // bias.
        while ((int)(bits - val + (n - 1)) < 0) {
            bits = randomBits(bytesHandler, 31);
            val = bits % n;
        }
        return val;
    }

    public static String randomHexString(BytesHandler bytesHandler, int numBytes)
    {
        // strings[1] must hold at least 16 characters, since each nibble 0..15 indexes it.
        char hexDigits[] = strings[1].toCharArray();

        if (numBytes <= 0) {
            throw new IllegalArgumentException();
        }

        byte[] bytes = new byte[numBytes];
        bytesHandler.handleBytes(bytes);

        char[] hexChars = new char[numBytes * 2];
        for ( int j = 0; j < numBytes; j++ ) {
            int v = bytes[j] & 0xFF;
            // High nibble comes first, e.g. byte value 167 gives indices 10 and 7.
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * The caller's encoder decides padding and alphabet; numBytes must be positive.
     */
    public static String randomBase64String(BytesHandler bytesHandler, Base64.Encoder encoder, int numBytes)
    {
        if (numBytes <= 0) {
            throw new IllegalArgumentException();
        }

        byte[] bytes = new byte[numBytes];
        bytesHandler.handleBytes(bytes);

        return encoder.encodeToString(bytes);
    }

    private static final String[] strings;

    // Decodes the string table: length-prefixed chunks, each XOR-ed with a rotating key
    static {
        String[] decoded = new String[2];
        int index = 0;
        String encoded = "";
        int length = encoded.length();
        int chunkLength = '>';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 118;
                        break;
                    case 1:
                        key = 80;
                        break;
                    case 2:
                        key = 81;
                        break;
                    case 3:
                        key = 27;
                        break;
                    case 4:
                        key = 81;
                        break;
                    case 5:
                        key = 116;
                        break;
                    default:
                        key = 75;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (40 ^ key));
            }
            decoded[index++] = new String(chars).intern();
            if ((offset += chunkLength) >= length) {
                break;
            }
            chunkLength = encoded.charAt(offset);
        }
        strings = decoded;
    }
}
