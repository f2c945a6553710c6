/*
 * Maps an image format name to a MIME type, or to null when the name is not recognised.
 */
package com.zenmetor.managed.otp;

import java.util.Locale;

class MimeTypeLookup {
    // Holds both the format names and the MIME types they map to
    private static final String[] STRINGS = {"", "", "", "", "", "", "", "", "", ""};

    private MimeTypeLookup() {}

    public static String getMimeType(final String s) {
        // Lowercasing with Locale.ROOT keeps matching independent of the default locale and of the
        // case the reader reports.
        final String name = s.toLowerCase(Locale.ROOT);
        if (name.equals(STRINGS[7])) {
            return STRINGS[6];
        }
        // Three different names share this one result.
        if (name.equals(STRINGS[8]) || name.equals(STRINGS[3]) || name.equals(STRINGS[1])) {
            return STRINGS[2];
        }
        if (name.equals(STRINGS[5])) {
            return STRINGS[9];
        }
        if (name.equals(STRINGS[4])) {
            return STRINGS[0];
        }
        return null;
    }
}
