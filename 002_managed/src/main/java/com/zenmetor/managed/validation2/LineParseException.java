/*
 * Signals that a CSV record could not be read and carries the line number reached.
 */
package com.zenmetor.managed.validation2;

public final class LineParseException extends RuntimeException {
  public final long lineNumber;

  public LineParseException(long lineNumber) {
    this.lineNumber = lineNumber;
  }
}
