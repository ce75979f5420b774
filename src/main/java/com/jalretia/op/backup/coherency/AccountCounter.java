/*
 * Abstracts counting accounts, a count that may fail with an operation-blocking error.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.lib.Error.OperationBlockingError;

public interface AccountCounter
{
  public int count() throws OperationBlockingError;
}
