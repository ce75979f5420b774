/*
 * Raised when a required confirm parameter was not set to true.
 */
package com.jalretia.lib.Error;

public class ConfirmParameterNotTrueError extends ZxError {
  public ConfirmParameterNotTrueError() {
    super(ErrorCode.CONFIRM_NOT_TRUE);
  }
}
