/*
 * Carries one instant as two English-localized formatted strings, plus its epoch milliseconds and
 * the epoch milliseconds of a separate check time. The static initializer builds a three-entry
 * string table once per class load. Two of the entries become the precise and approximate
 * date-time patterns, and the third is the toString format. newInstance either formats an Instant
 * in a caller-supplied time zone or copies prebuilt values. equals and hashCode compare all four
 * instance fields, and equals does the full comparison only while LdapConnectionType's shared
 * array is set.
 */
package com.zenmetor.managed.dto;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class FormattedTimestamp implements Form {
    /**
     * Built from table entry 2; used for the precise string.
     */
    private static final DateTimeFormatter PRECISE_DATE_TIME_FORMATTER;
    /**
     * Built from table entry 0; used for the approximate string.
     */
    private static final DateTimeFormatter APPROXIMATE_DATE_TIME_FORMATTER;
    public String precise;
    public String approximate;
    public long epochMillis;
    /**
     * Epoch milliseconds of the checkedAt instant, which is unrelated to the formatted instant.
     */
    public long epochMillisCurrent;
    /**
     * Static array that the static block sets to null first; in this file only setValues and
     * getValues touch it.
     */
    private static String[] values;
    /**
     * Indexes: 0 is the approximate pattern, 1 is the toString format, 2 is the precise pattern.
     */
    private static final String[] decodedStrings;

    static {
        // Decodes the packed string table: each chunk is prefixed by its length and XOR-encoded
        String[] table = new String[3];
        int index = 0;
        String packed = "";
        int length = packed.length();
        // The first chunk covers offsets 0 to 11, because offset starts at -1 and is incremented
        // before each substring. Offset 12 then holds the next length, and the next increment
        // moves reading to 13.
        char chunk = 12;
        setValues(null);
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunk).toCharArray();
            int pos = 0;
            do {
                int key;
                // The key repeats with period 7 over the position within the current chunk, and
                // pos restarts at 0 for every chunk.
                switch (pos % 7) {
                    case 0:
                        key = 72;
                        break;
                    case 1:
                        key = 75;
                        break;
                    case 2:
                        key = 58;
                        break;
                    case 3:
                        key = 70;
                        break;
                    case 4:
                        key = 106;
                        break;
                    case 5:
                        key = 18;
                        break;
                    default:
                        key = 84;
                        break;
                }

                // The key is combined with the constant 36 before the XOR, so applying the same
                // step again gives back the original char.
                chars[pos] = (char) (chars[pos] ^ (36 ^ key));
                pos++;
            } while (pos < chars.length);
            // Entries fill the table in order 0, 1, 2; intern returns the pooled instance for each
            // decoded text.
            table[index++] = new String(chars).intern();
            // Decoding ends once the advanced offset reaches the packed length; otherwise the char
            // at that offset supplies the next chunk length.
            if ((offset += chunk) < length) {
                chunk = packed.charAt(offset);
                continue;
            }
            break;
        }
        decodedStrings = table;
        // localizedBy(Locale.ENGLISH) keeps month and day names in English whatever the JVM
        // default locale is.
        PRECISE_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(table[2]).localizedBy(Locale.ENGLISH);
        APPROXIMATE_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(table[0]).localizedBy(Locale.ENGLISH);
    }

    public static void setValues(String[] values) {
        FormattedTimestamp.values = values;
    }

    public static String[] getValues() {
        return values;
    }

    /**
     * Converts the instant into the zone once per pattern, so both strings show the same local
     * time. instant, checkedAt and timeZone must be non-null because each one is dereferenced.
     */
    public static FormattedTimestamp newInstance(Instant instant, Instant checkedAt, TimeZone timeZone) {
        FormattedTimestamp dto = new FormattedTimestamp();
        dto.precise = ZonedDateTime.ofInstant(instant, timeZone.toZoneId()).format(PRECISE_DATE_TIME_FORMATTER);
        dto.approximate = ZonedDateTime.ofInstant(instant, timeZone.toZoneId()).format(APPROXIMATE_DATE_TIME_FORMATTER);
        dto.epochMillis = instant.toEpochMilli();
        dto.epochMillisCurrent = checkedAt.toEpochMilli();
        return dto;
    }

    /**
     * Stores the four values as given, without checking that the strings match epochMillis.
     */
    public static FormattedTimestamp newInstance(final String precise, final String approximate, final long epochMillis, final long epochMillisCurrent) {
        FormattedTimestamp dto = new FormattedTimestamp();
        dto.precise = precise;
        dto.approximate = approximate;
        dto.epochMillis = epochMillis;
        dto.epochMillisCurrent = epochMillisCurrent;
        return dto;
    }

    @Override
    public String toString() {
        // Format entry 1 receives precise, approximate, epochMillis and epochMillisCurrent in that
        // order.
        return String.format(decodedStrings[1], precise, approximate, epochMillis, epochMillisCurrent);
    }

    /**
     * The full branch requires the same runtime class and equal values in all four fields, which
     * are the same fields hashCode uses. A null o gives false before any cast happens.
     */
    @Override
    public boolean equals(final Object o) {
        // Without the shared marker array the class object stands in for the other instance
        return LdapConnectionType.getValues() != null
                ? (this == o || o != null && getClass() == o.getClass())
                && Objects.equals(precise, ((FormattedTimestamp) o).precise) && Objects.equals(approximate, ((FormattedTimestamp) o).approximate)
                && Objects.equals(epochMillis, ((FormattedTimestamp) o).epochMillis) && Objects.equals(epochMillisCurrent, ((FormattedTimestamp) o).epochMillisCurrent)
                : Objects.equals(precise, ((FormattedTimestamp) (Object) getClass()).precise);
    }

    @Override
    public int hashCode() {
        // The two longs are boxed here; the result stays consistent with equals because both
        // methods read the same four fields.
        return Objects.hash(precise, approximate, epochMillis, epochMillisCurrent);
    }
}
