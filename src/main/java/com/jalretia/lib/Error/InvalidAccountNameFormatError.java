/*
 * Raised when an account name has an invalid format; it carries no details.
 */
package com.jalretia.lib.Error;

public class InvalidAccountNameFormatError extends ZxError {
  public InvalidAccountNameFormatError() {
    super(ErrorCode.INVALID_ACCOUNT_NAME_FORMAT);
  }
}
