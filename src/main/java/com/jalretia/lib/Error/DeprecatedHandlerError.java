/*
 * Raised when a deprecated handler is invoked; it carries no details.
 */
package com.jalretia.lib.Error;

public class DeprecatedHandlerError extends ZxError {
  public DeprecatedHandlerError() {
    super(ErrorCode.DEPRECATED_HANDLER);
  }
}
