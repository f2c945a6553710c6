/*
 * Pairs a parsed record's line number with its fields; only this package can construct it.
 */
package com.zenmetor.managed.validation2;

import java.util.List;

public final class CsvRow {
  public final long lineNumber;
  public final List<String> parts;

  CsvRow(long lineNumber, List<String> parts) {
    this.lineNumber = lineNumber;
    this.parts = parts;
  }
}
