package com.jalretia.mobile.v2.as.events.types;

/**
 * Status of a Sync response or of one of its collections, as written in the Status element.
 */
public enum SyncStatus
{
  Success(1),
  InvalidSyncKey(3),
  ProtocolError(4),
  ServerError(5),
  ObjectNotFound(8),
  NotComplete(13),
  InvalidWaitOrHeartBeat(14),
  NeedProvisioningUpdate(142);

  private final int mCode;

  SyncStatus(int code)
  {
    mCode = code;
  }

  public int getCode()
  {
    return mCode;
  }
}
