/*
 * Operation-blocking error tied to an operation, recording both the numeric id and the zimbraId
 * string as separate details.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class UnableToDeleteIdOnAccountError extends OperationBlockingError
{
  public UnableToDeleteIdOnAccountError(ZEOperation op, int id, String zimbraId)
  {
    super(op, ErrorCode.UNABLE_TO_DELETE_ACCOUNT_ON_ID);
    setDetail("id", id);
    setDetail("zimbraId", zimbraId);
  }
}
