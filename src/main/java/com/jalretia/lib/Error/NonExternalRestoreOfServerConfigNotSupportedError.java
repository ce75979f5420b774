/*
 * CRITICAL operation-blocking error tied to the given operation, raised with
 * NON_EXTERNAL_RESTORE_OF_SERVER_CONFIG_NOT_SUPPORTED and no further details.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class NonExternalRestoreOfServerConfigNotSupportedError extends OperationBlockingError
{
  public NonExternalRestoreOfServerConfigNotSupportedError(ZEOperation op)
  {
    super(op, ErrorCode.NON_EXTERNAL_RESTORE_OF_SERVER_CONFIG_NOT_SUPPORTED);
  }
}
