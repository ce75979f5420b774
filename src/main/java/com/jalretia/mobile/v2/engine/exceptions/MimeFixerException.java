/*
 * Checked exception whose message is the filename given to its constructor.
 */
package com.jalretia.mobile.v2.engine.exceptions;

public class MimeFixerException extends Exception {
  public MimeFixerException(String filename) {
    super(filename);
  }
}
