/*
 * Pairs each per-collection estimate result with the status number sent to the device.
 */
package com.jalretia.mobile.v2.as.events.types;

/**
 * Status of a GetItemEstimate response for one collection.
 */
public enum ItemEstimateStatus
{
  Success(1),
  NoCollection(2),
  InvalidSyncState(3),
  InvalidSyncKey(4);

  private final int mCode;

  ItemEstimateStatus(int code)
  {
    mCode = code;
  }

  public int getCode()
  {
    return mCode;
  }
}
