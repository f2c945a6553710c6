/*
 * Generates bypass codes by passing the caller's byte source, the first entry of the strings table
 * and CODE_LENGTH (9) to RandomUtil.randomString. The static initializer builds that table with
 * decode and also sets CODE_CHARSET from the second entry, so both are ready before the first
 * call.
 */
package com.zenmetor.managed.otp;

import com.zenmetor.managed.audit.BytesHandler;

public final class BypassCodes {
    private BypassCodes() {
        // Throwing here keeps the class from being instantiated, even through reflection.
        throw new AssertionError();
    }

    public static String generateBypassCode(BytesHandler bytesHandler) {
        return RandomUtil.randomString(bytesHandler, strings[0], CODE_LENGTH);
    }
    private static final String[] strings;

    public static final int CODE_LENGTH = 9;
    public static final String CODE_CHARSET;

    // Each character is XOR-ed with the seed and a mask that depends on its position.
    private static String decode(String part, int seed) {
        char[] chars = part.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 48;
                    break;
                case 1:
                    mask = 13;
                    break;
                case 2:
                    mask = 26;
                    break;
                case 3:
                    mask = 58;
                    break;
                case 4:
                    mask = 124;
                    break;
                case 5:
                    mask = 49;
                    break;
                default:
                    mask = 43;
                    break;
            }
            // With seed 54, index 0 uses 54 ^ 48 = 6 and index 3 uses 54 ^ 58 = 12.
            chars[index] = (char) (chars[index] ^ (seed ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
    static {
        String[] decoded = new String[2];
        int count = 0;
        String pool = "";
        int poolLength = "".length();
        int partLength = 10;
        int offset = -1;
        // The pool holds the parts back to back; each part after the first is preceded by its length.
        while (true) {
            offset++;
            decoded[count++] = decode(pool.substring(offset, offset + partLength), 54);
            if ((offset += partLength) < poolLength) {
                // Because the length is read as a char, a following part may be up to 65535
                // characters long.
                partLength = pool.charAt(offset);
                continue;
            }
            break;
        }
        strings = decoded;
        // CODE_CHARSET has to be assigned after strings is complete, because it reads the second
        // decoded entry.
        CODE_CHARSET = strings[1];
    }
}
