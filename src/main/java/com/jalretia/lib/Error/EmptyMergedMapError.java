/*
 * Blocking error raised for an operation whose merged map turned out to be empty.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class EmptyMergedMapError extends OperationBlockingError {
  public EmptyMergedMapError(ZEOperation operation) {
    super(operation, ErrorCode.MERGED_MAP_EMPTY);
  }
}
