/*
 * Signals an item that could not be synced, using the UNABLE_TO_SYNC_ITEM code alone.
 */
package com.jalretia.lib.Error;

public class UnableToSyncItemError extends ZxError
{
  public UnableToSyncItemError()
  {
    super(ErrorCode.UNABLE_TO_SYNC_ITEM);
  }
}
