/*
 * Splits CSV text into CsvRow objects, each holding the parser's line number and the record's
 * fields, with trailing blank fields dropped. Reading stops with LineParseException when a record
 * cannot be read, and with TooManyLinesException once the line count passes the limit, which is
 * 1000 by default.
 */
package com.zenmetor.managed.validation2;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public final class CsvParser {
  /**
   * Empty lines are kept as records, so each yields a row with no fields, and spaces around values
   * are trimmed.
   */
  private static final CSVFormat CSV_FORMAT = CSVFormat.DEFAULT
      .builder()
      .setIgnoreSurroundingSpaces(true)
      .setIgnoreEmptyLines(false)
      .get();
  private static final long DEFAULT_MAX_LINES = 1000;

  private CsvParser() {
  }

  public static List<CsvRow> parse(String csv) {
    return parse(csv, DEFAULT_MAX_LINES);
  }

  public static List<CsvRow> parse(String csv, long maxLines) {
    List<CsvRow> l = new ArrayList<>();
    // stripTrailing removes trailing whitespace and line breaks, so trailing blank lines produce
    // no rows.
    try (CSVParser parser = CSVParser.parse(csv.stripTrailing(), CSV_FORMAT)) {
      Iterator<CSVRecord> records = parser.iterator();
      while (true) {
        CSVRecord r;
        try {
          if (!records.hasNext()) {
            break;
          }
          r = records.next();
        } catch (UncheckedIOException e) {
          // Reading the next record failed; report the line the parser stopped at
          throw new LineParseException(parser.getCurrentLineNumber());
        }

        final var lineNumber = parser.getCurrentLineNumber();

        if (lineNumber > maxLines) {
          throw new TooManyLinesException(maxLines);
        }

        List<String> parts = new ArrayList<>();
        r.forEach(parts::add);

        // Drop all trailing blank fields
        while (!parts.isEmpty() && parts.get(parts.size() - 1).trim().isEmpty()) {
          parts.remove(parts.size() - 1);
        }

        boolean hasMultiLineFields = parts.stream().anyMatch(field -> field.contains("\n") || field.contains("\r"));
        // A record with a quoted field spanning lines keeps its line number but gets no fields.
        if (hasMultiLineFields) {
          parts = List.of();
        }

        l.add(new CsvRow(lineNumber, parts));
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }

    return l;
  }
}
