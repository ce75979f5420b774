/*
 * Raised when a class of service could not be saved; it carries no details.
 */
package com.jalretia.lib.Error;

public class COSNotSavedError extends ZxError {
  public COSNotSavedError() {
    super(ErrorCode.COS_NOT_SAVED);
  }
}
