/*
 * Operation-blocking error tied to the given operation, raised when HSM initialization fails, with
 * no details.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class UnableToInitializeHSMError extends OperationBlockingError
{
  public UnableToInitializeHSMError(ZEOperation op)
  {
    super(op, ErrorCode.UNABLE_TO_INITIALIZE_HSM);
  }
}
