/*
 * Pairs each ItemOperations outcome with its status number; the codes skip values (1, 3, 6), so
 * ordinal() cannot replace getCode.
 */
package com.jalretia.mobile.v2.as.events.types;

/**
 * Status of an ItemOperations response or of one of its operations.
 */
public enum ItemOperationsResponseStatus
{
  Success(1),
  ServerError(3),
  NotFound(6);

  private final int mCode;

  ItemOperationsResponseStatus(int code)
  {
    mCode = code;
  }

  public int getCode()
  {
    return mCode;
  }
}
