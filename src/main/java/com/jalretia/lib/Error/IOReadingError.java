/*
 * I/O error for read failures; a null exception message becomes an empty details value.
 */
package com.jalretia.lib.Error;

public class IOReadingError extends IOError {
  public IOReadingError(Exception e) {
    super(ErrorCode.IO_READING_ERROR);
    this.setDetail("details", e.getMessage() != null ? e.getMessage() : "");

  }
}
