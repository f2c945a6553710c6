/*
 * Extracts one named parameter from an Authorization header value. A regular expression from the
 * strings table is matched repeatedly, and each match's first and second groups are stored as a
 * name and a value. The value stored under the second table entry is then returned. The static
 * initializer fills the table through decode before any call can run.
 */
package com.zenmetor.managed.otp;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthHeaders {
    public static String getApiKeyFromAuthorizationHeader(String authorization) {
        if (authorization == null || authorization.isBlank()) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        Matcher matcher = Pattern.compile(strings[0]).matcher(authorization);
        String key = null;
        while (matcher.find()) {
            params.put(matcher.group(1), matcher.group(2));
        }
        // A name seen twice keeps its last value. A missing or blank value gives null, the same
        // result as a null or blank header.
        key = params.get(strings[1]);
        if (key == null) {
            return null;
        }
        if (key.isBlank()) {
            return null;
        }
        return key;
    }
    private static final String[] strings;

    // Each character is XOR-ed with the seed and a mask that depends on its position.
    private static String decode(String part, int seed) {
        char[] chars = part.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 47;
                    break;
                case 1:
                    mask = 72;
                    break;
                case 2:
                    mask = 40;
                    break;
                case 3:
                    mask = 71;
                    break;
                case 4:
                    mask = 53;
                    break;
                case 5:
                    mask = 17;
                    break;
                default:
                    mask = 72;
                    break;
            }
            // With seed 23, index 0 is XOR-ed with 23 ^ 47 = 56, and index 8 (8 % 7 = 1) with 23 ^
            // 72 = 95. Applying the same XOR twice restores the input.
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
        int partLength = 23;
        int offset = -1;
        // The pool holds the parts back to back; each part after the first is preceded by its length.
        while (true) {
            offset++;
            decoded[count++] = decode(pool.substring(offset, offset + partLength), 23);
            if ((offset += partLength) < poolLength) {
                // The char after a part is read as the next part's length. The offset++ at the top
                // of the loop then steps past that char before the next substring is taken.
                partLength = pool.charAt(offset);
                continue;
            }
            break;
        }
        strings = decoded;
    }
}
