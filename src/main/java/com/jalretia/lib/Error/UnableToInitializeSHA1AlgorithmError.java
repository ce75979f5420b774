/*
 * Operation-blocking error for a SHA1 algorithm that could not be initialized. It can be built on
 * its own or tied to an operation, and it carries no details.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class UnableToInitializeSHA1AlgorithmError extends OperationBlockingError
{
  public UnableToInitializeSHA1AlgorithmError()
  {
    super(ErrorCode.UNABLE_TO_INITIALIZE_SHA1_ALGORITHM);
  }

  public UnableToInitializeSHA1AlgorithmError(ZEOperation mOp)
  {
    super(mOp, ErrorCode.UNABLE_TO_INITIALIZE_SHA1_ALGORITHM);
  }
}
