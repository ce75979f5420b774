/*
 * Operation-blocking error tied to the given operation, with the UNABLE_HANDLE_SERVER_CONFIG code
 * and no details.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class UnableToHandleServerConfigError extends OperationBlockingError
{
  public UnableToHandleServerConfigError(ZEOperation op)
  {
    super(op, ErrorCode.UNABLE_HANDLE_SERVER_CONFIG);
  }
}
