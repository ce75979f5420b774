/*
 * InvalidSyncObjectError subtype for OPERATION_NOT_YET_SUPPORTED that names the operation in
 * detail 'operation'.
 */
package com.jalretia.lib.Error;

public class OperationNotYetSupportedError extends InvalidSyncObjectError
{
  public OperationNotYetSupportedError(String operation)
  {
    super(ErrorCode.OPERATION_NOT_YET_SUPPORTED);
    setDetail("operation", operation);
  }
}
