/*
 * Signals CSV input running past the line limit and carries the limit that was passed.
 */
package com.zenmetor.managed.validation2;

public final class TooManyLinesException extends RuntimeException {
  public final long maxLines;

  public TooManyLinesException(long maxLines) {
    this.maxLines = maxLines;
  }
}
