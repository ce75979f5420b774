/*
 * Catch-all operation error that carries free text in the details detail.
 */
package com.jalretia.lib.Error;

public class GenericOperationError extends ZxError {
  public GenericOperationError(String details) {
    super(ErrorCode.GENERIC_OPERATION_ERROR);
    setDetail("details", details);
  }
}
