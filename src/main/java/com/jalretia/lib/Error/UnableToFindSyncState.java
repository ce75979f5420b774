/*
 * Error for a missing sync state, recording the sync key under synckey.
 */
package com.jalretia.lib.Error;

public class UnableToFindSyncState extends ZxError
{
  public UnableToFindSyncState(String syncKey)
  {
    super(ErrorCode.UNABLE_TO_FIND_SYNCSTATE);
    setDetail("synckey", syncKey);
  }
}
