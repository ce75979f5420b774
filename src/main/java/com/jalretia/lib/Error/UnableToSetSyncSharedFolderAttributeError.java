/*
 * Signals that the shared-folder sync attribute could not be set, using a fixed code alone.
 */
package com.jalretia.lib.Error;

public class UnableToSetSyncSharedFolderAttributeError extends ZxError
{
  public UnableToSetSyncSharedFolderAttributeError()
  {
    super(ErrorCode.UNABLE_TO_SET_SHARED_SYNC_ATTRIBUTE);
  }
}
