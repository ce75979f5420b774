/*
 * Blocking error for low free space, recording the amount as the space detail.
 */
package com.jalretia.lib.Error;

public class FreeSpaceUnderThresholdError extends OperationBlockingError {
  public FreeSpaceUnderThresholdError(long space) {
    super(ErrorCode.FREE_SPACE_UNAIVALABLE);
    setDetail("space", space);
  }
}
