package com.zenmetor.managed.certificates;

import java.util.Base64;

/**
 * A block of encoded text with an identifier and content type.
 */
record EncodedBlock(String id, String contentType, String body) {

    private static final String[] markers;

    // Decodes the packed marker strings when the class loads
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0004';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 108;
                        break;
                    case 1:
                        key = 46;
                        break;
                    case 2:
                        key = 2;
                        break;
                    case 3:
                        key = 105;
                        break;
                    case 4:
                        key = 99;
                        break;
                    case 5:
                        key = 116;
                        break;
                    default:
                        key = 36;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (9 ^ key));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            break;
        }
        markers = decoded;
    }

    /**
     * Decodes the base64 body of the block, starting at the last found marker.
     */
    byte[] decodeBody() {
        String body = this.body;

        int first = body.indexOf(markers[1]);
        int second = body.indexOf(markers[0]);

        int cutAt = Math.max(first, second);
        if (cutAt >= 0) {
            body = body.substring(cutAt);
        }

        return Base64.getMimeDecoder().decode(body.trim());
    }
}
