/*
 * Signals sync state that could not be serialized for a mailbox, with its id under "mboxID".
 */
package com.jalretia.lib.Error;

public class UnableToSerializeSyncStateError extends ZxError
{
  public UnableToSerializeSyncStateError(int mboxID)
  {
    super(ErrorCode.UNABLE_TO_SERIALIZE_SYNC_STATE);
    setDetail("mboxID", mboxID);
  }
}
