/*
 * Blocking error that ties a distributed full scan failure to the operation that ran it.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class DistributedFullScanError extends OperationBlockingError {
  public DistributedFullScanError(ZEOperation operation) {
    super(operation, ErrorCode.DISTRIBUTED_FULL_SCAN_ERROR);
  }
}
