/*
 * Raised when an operation's name cannot be obtained; it carries no details.
 */
package com.jalretia.lib.Error;

public class CannotRetrieveOperationNameError extends ZxError {
  public CannotRetrieveOperationNameError() {
    super(ErrorCode.CANNOT_RETRIEVE_OPERATION_NAME);
  }
}
