/*
 * Unchecked wrapper for failures in token encoding or codec setup, keeping the original exception
 * as its cause; every instance carries one message built when the class loads.
 */
package com.zenmetor.managed.api.token;

public class CodecException extends RuntimeException {

    private static final String message;

    static {
        message = decode("", 75);
    }

    public CodecException(final Throwable cause) {
        super(message, cause);
    }

    /**
     * XORs each char with the key combined with a per-position mask, then interns the result so
     * equal messages share one String.
     */
    private static String decode(final String encoded, final int key) {
        final char[] chars = encoded.toCharArray();
        int position = 0;
        do {
            chars[position] = (char) (chars[position] ^ (key ^ mask(position)));
            position++;
        } while (position < chars.length);
        return new String(chars).intern();
    }

    /**
     * The mask repeats every seven positions, so position 8 uses the same value as position 1.
     */
    private static int mask(final int position) {
        switch (position % 7) {
            case 0:
                return 10;
            case 1:
                return 100;
            case 2:
                return 74;
            case 3:
                return 97;
            case 4:
                return 90;
            case 5:
                return 26;
            default:
                return 81;
        }
    }

}
