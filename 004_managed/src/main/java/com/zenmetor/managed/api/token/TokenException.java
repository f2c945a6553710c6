/*
 * Checked exception for tokens that cannot be read back. It always wraps the cause under one
 * message built at class load, and its constructor is package-private.
 */
package com.zenmetor.managed.api.token;

public class TokenException extends Exception {

    private static int initState;
    private static final String message;

    static {
        // The static block moves initState from its default of 0 to 1, so getFallbackCode returns
        // 0 unless setInitState(0) is called later.
        if (getInitState() == 0) {
            setInitState(1);
        }
        message = decode("", 118);
    }

    TokenException(final Throwable cause) {
        super(message, cause);
    }

    public static void setInitState(final int initState) {
        TokenException.initState = initState;
    }

    public static int getInitState() {
        return initState;
    }

    /**
     * Returns 66 only while initState is 0; any other value gives 0.
     */
    public static int getFallbackCode() {
        if (getInitState() == 0) {
            return 66;
        }
        return 0;
    }

    /**
     * Uses the same per-char XOR as CodecException but with this class's own mask table; position
     * 9 reuses the mask of position 2 because 9 % 7 = 2.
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

    private static int mask(final int position) {
        switch (position % 7) {
            case 0:
                return 15;
            case 1:
                return 68;
            case 2:
                return 11;
            case 3:
                return 120;
            case 4:
                return 27;
            case 5:
                return 34;
            default:
                return 40;
        }
    }

}
