/*
 * Carries one status string that is computed once when the class loads and is the same for every
 * instance.
 */
package com.zenmetor.managed.api.payload;

public class StatusHolder implements AuthenticationPayload {
    /**
     * The static initializer runs before any instance exists, so this final field always holds the
     * computed STATUS value.
     */
    public final String status = StatusHolder.STATUS;
    private static final String STATUS;

    static {
        // Each character is XOR-ed with 67 and a key that cycles with the index
        char[] chars = "".toCharArray();
        // The mask at each index is 67 ^ key, where the key repeats every 7 positions; for
        // example, index 0 uses 67 ^ 96 = 35.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 7) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 4;
                    break;
                case 4:
                    key = 93;
                    break;
                case 5:
                    key = 98;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (67 ^ key));
        }
        // intern returns the pooled instance of the result.
        STATUS = new String(chars).intern();
    }
}
