/*
 * Builds a payload that presents one instant as display text for five locales in a user's time
 * zone, in both a precise and an approximate form, next to raw epoch milliseconds. A static block
 * fills a table of strings once at class load, and the locale tags, both date patterns and every
 * map key are read from fixed positions in that table. newInstance is the only builder shown, and
 * equals and hashCode compare all four data fields.
 */
package com.zenmetor.managed.api.payload;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public class LocalizedTimestamp implements AuthenticationPayload {
    /**
     * Assigned in the static block from table positions 9, 5, 1, 2 and 4, the same entries
     * newInstance uses as approximate map keys and, for the last three, to build Locales.
     */
    public static final String LOCALE_TAG_ENGLISH;
    public static final String LOCALE_TAG_FRENCH;
    public static final String LOCALE_TAG_SPANISH;
    public static final String LOCALE_TAG_DANISH;
    public static final String LOCALE_TAG_GERMAN;

    /**
     * Formatters are immutable, so these two shared instances stay fixed while newInstance derives
     * a localized copy of them for each locale.
     */
    private static final DateTimeFormatter PRECISE_DATE_TIME_FORMATTER;
    private static final DateTimeFormatter APPROXIMATE_DATE_TIME_FORMATTER;

    /**
     * Twelve slots filled by the two decodeSegments calls together; writing a thirteenth segment
     * would throw ArrayIndexOutOfBoundsException during class initialization.
     */
    private static final String[] decodedStrings;

    static {
        String[] strings = new String[12];
        // The first call starts at slot 0 and returns the next free slot, which the second call
        // continues from; every fixed index below relies on this order.
        int count = decodeSegments("", 12, 13, strings, 0);
        decodeSegments("", 2, 24, strings, count);
        decodedStrings = strings;

        // Each constant is tied to a fixed slot, so changing the encoded text or the segment order
        // changes which value each constant receives.
        LOCALE_TAG_ENGLISH = decodedStrings[9];
        LOCALE_TAG_FRENCH = decodedStrings[5];
        LOCALE_TAG_SPANISH = decodedStrings[1];
        LOCALE_TAG_DANISH = decodedStrings[2];
        LOCALE_TAG_GERMAN = decodedStrings[4];

        // ofPattern throws IllegalArgumentException on an invalid pattern, and that would make the
        // class fail to initialize.
        PRECISE_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(decodedStrings[7]);
        APPROXIMATE_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(decodedStrings[0]);
    }

    /**
     * Both maps map a tag string to formatted text; precise takes its keys from slots 6, 3, 8, 10
     * and 11, not from the LOCALE_TAG constants that approximate uses.
     */
    public Map<String, String> precise;
    public Map<String, String> approximate;
    /**
     * Both values are milliseconds since the epoch, so subtracting epochMillisCurrent from
     * epochMillis gives the span between the two instants.
     */
    public long epochMillis;
    public long epochMillisCurrent;

    /**
     * Converts exp to the user's zone and formats it with both patterns for each of five locales,
     * while current is stored only as epoch milliseconds; a null exp, current or userTimeZone
     * throws NullPointerException.
     */
    public static LocalizedTimestamp newInstance(Instant exp, Instant current, TimeZone userTimeZone) {
        // Because the zone is applied here, the same instant produces different text for users in
        // different time zones.
        var timestamp = ZonedDateTime.ofInstant(exp, userTimeZone.toZoneId());
        var transform = new LocalizedTimestamp();

        transform.precise = new HashMap<>();
        // localizedBy returns a new formatter, so the shared PRECISE_DATE_TIME_FORMATTER keeps its
        // own locale for later calls.
        transform.precise.put(decodedStrings[6], timestamp.format(PRECISE_DATE_TIME_FORMATTER.localizedBy(Locale.ENGLISH)));
        transform.precise.put(decodedStrings[3], timestamp.format(PRECISE_DATE_TIME_FORMATTER.localizedBy(Locale.FRENCH)));
        // The Locale is built from slot 1, the same entry as LOCALE_TAG_SPANISH, so this locale
        // matches that constant's tag.
        transform.precise.put(decodedStrings[8], timestamp.format(PRECISE_DATE_TIME_FORMATTER.localizedBy(Locale.forLanguageTag(decodedStrings[1]))));
        transform.precise.put(decodedStrings[10], timestamp.format(PRECISE_DATE_TIME_FORMATTER.localizedBy(Locale.forLanguageTag(decodedStrings[2]))));
        transform.precise.put(decodedStrings[11], timestamp.format(PRECISE_DATE_TIME_FORMATTER.localizedBy(Locale.forLanguageTag(decodedStrings[4]))));

        transform.approximate = new HashMap<>();
        // If two key slots ever held equal strings, HashMap.put would replace the earlier entry
        // and the map would have fewer than five entries.
        transform.approximate.put(decodedStrings[9], timestamp.format(APPROXIMATE_DATE_TIME_FORMATTER.localizedBy(Locale.ENGLISH)));
        transform.approximate.put(decodedStrings[5], timestamp.format(APPROXIMATE_DATE_TIME_FORMATTER.localizedBy(Locale.FRENCH)));
        transform.approximate.put(decodedStrings[1], timestamp.format(APPROXIMATE_DATE_TIME_FORMATTER.localizedBy(Locale.forLanguageTag(decodedStrings[1]))));
        transform.approximate.put(decodedStrings[2], timestamp.format(APPROXIMATE_DATE_TIME_FORMATTER.localizedBy(Locale.forLanguageTag(decodedStrings[2]))));
        transform.approximate.put(decodedStrings[4], timestamp.format(APPROXIMATE_DATE_TIME_FORMATTER.localizedBy(Locale.forLanguageTag(decodedStrings[4]))));

        // toEpochMilli throws ArithmeticException for an instant too far from the epoch to fit in
        // a long.
        transform.epochMillis = exp.toEpochMilli();
        transform.epochMillisCurrent = current.toEpochMilli();

        return transform;
    }

    /**
     * The getClass check makes an instance of a subclass unequal to an instance of this class even
     * when all four fields match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LocalizedTimestamp that = (LocalizedTimestamp) o;

        // The long fields are boxed for Objects.equals, and Long.equals compares their values, so
        // equal numbers compare equal.
        return Objects.equals(precise, that.precise) &&
            Objects.equals(approximate, that.approximate) &&
            Objects.equals(epochMillis, that.epochMillis) &&
            Objects.equals(epochMillisCurrent, that.epochMillisCurrent);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances get equal hash
        // codes.
        return Objects.hash(precise, approximate, epochMillis, epochMillisCurrent);
    }

    /**
     * Splits the encoded text into segments, the first of the given length and each following one
     * prefixed by a character holding its length, and stores the decoded segments from the given position.
     * Returns the position after the last stored segment.
     */
    private static int decodeSegments(String encoded, int firstLength, int seed, String[] target, int start) {
        // Worked case: with firstLength 3 and text of 3 characters, then a character with code 2,
        // then 2 more characters, it stores slice 0 to 3, reads length 2 at index 3, stores slice
        // 4 to 6, reaches the end at 6 and returns start plus 2.
        int index = 0;
        int length = firstLength;
        while (true) {
            target[start++] = decodeSegment(encoded.substring(index, index + length), seed);
            index += length;
            // The loop ends only when the index reaches or passes the end, and a length character
            // that points past the end makes substring throw StringIndexOutOfBoundsException.
            if (index >= encoded.length()) {
                return start;
            }
            // The length is the character's numeric code, so one segment can be up to 65535
            // characters long.
            length = encoded.charAt(index);
            index++;
        }
    }

    // Each character is XOR-ed with the seed and a key that cycles with the index
    private static String decodeSegment(String segment, int seed) {
        // The mask repeats every 7 positions; for example, index 8 gives 8 % 7 = 1, so the key is
        // 68, and with seed 13 the mask is 13 ^ 68 = 73. Applying the same mask twice restores the
        // original character.
        char[] chars = segment.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 7) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 16;
                    break;
                case 4:
                    key = 69;
                    break;
                case 5:
                    key = 32;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (seed ^ key));
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }
}
