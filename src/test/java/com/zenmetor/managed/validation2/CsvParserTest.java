/*
 * Checks through CsvParser.parse what callers rely on: fields are trimmed, trailing empty fields
 * are dropped, line numbers start at 1 and quoted commas are kept. It also checks the line limit
 * and the refusal of broken quotes, and that TimeZoneValidator accepts only zone IDs it can
 * resolve and refuses null.
 */
package com.zenmetor.managed.validation2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmetor.managed.audit.SystemTimeSource;

import java.util.List;

import org.junit.jupiter.api.Test;

class CsvParserTest {

    @Test
    void rowsKeepTheirLineNumbersAndLoseTrailingBlankFields() {
        // Five physical lines give four rows: the final newline adds no row, the blank second line
        // gives an empty row, and the quoted field that runs over lines four and five becomes a
        // single row.
        List<CsvRow> rows = CsvParser.parse("alice, a@example.com ,,\n\nbob,\"b,c\"\n\"multi\nline\",x\n");
        assertEquals(4, rows.size());
        assertEquals(List.of("alice", "a@example.com"), rows.get(0).parts);
        assertEquals(1, rows.get(0).lineNumber);
        assertEquals(List.of(), rows.get(1).parts);
        assertEquals(List.of("bob", "b,c"), rows.get(2).parts);
        assertEquals(3, rows.get(2).lineNumber);
        assertEquals(List.of(), rows.get(3).parts, "a field over several lines empties the row");
    }

    @Test
    void tooManyLinesAndBrokenQuotesAreRefused() {
        // A limit of 2 admits exactly two lines, and a third line raises TooManyLinesException.
        assertEquals(2, CsvParser.parse("a\nb", 2).size());
        assertThrows(TooManyLinesException.class, () -> CsvParser.parse("a\nb\nc", 2));
        assertThrows(LineParseException.class, () -> CsvParser.parse("ok\n\"open,x\ny"));
    }

    @Test
    void timeZoneMustBeOneTheClockKnows() {
        TimeZoneValidator validator = new TimeZoneValidator(new SystemTimeSource());
        assertTrue(validator.isValid("Europe/Paris", null));
        assertFalse(validator.isValid("Mars/Olympus", null));
        assertFalse(validator.isValid(null, null));
    }
}
