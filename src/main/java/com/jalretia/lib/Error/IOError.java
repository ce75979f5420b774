/*
 * Critical error for I/O failures, which either wraps an IOException as its cause or uses a code
 * chosen by the caller.
 */
package com.jalretia.lib.Error;

import java.io.IOException;

public class IOError extends OperationCriticalError {
  public IOError(IOException ex) {
    super(ErrorCode.IO_ERROR);
    this.initCause(ex);
  }

  public IOError(ErrorCode errorCode) {
    super(errorCode);
  }

  /**
   * The notification text joins getMessage and toString into a two-part block that ends with a
   * blank line.
   */
  @Override
  public String notificationText() {
    String message = "";
    message += "IO Exception occured: " + this.getMessage() + "\n";
    message += "stack trace:\n" + this.toString() + "\n\n";
    return message;
  }
}
