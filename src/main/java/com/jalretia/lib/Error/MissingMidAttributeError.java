/*
 * CRITICAL operation-blocking error with MISSING_MID_ATTRIBUTE, built without any associated
 * operation.
 */
package com.jalretia.lib.Error;

public class MissingMidAttributeError extends OperationBlockingError
{
  public MissingMidAttributeError()
  {
    super(ErrorCode.MISSING_MID_ATTRIBUTE);
  }
}
