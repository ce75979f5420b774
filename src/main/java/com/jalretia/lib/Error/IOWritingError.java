/*
 * Critical operation error for a write failure during the given operation.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class IOWritingError extends OperationCriticalError {
  public IOWritingError(ZEOperation operation) {
    super(operation, ErrorCode.IO_WRITING_ERROR);
  }
}
