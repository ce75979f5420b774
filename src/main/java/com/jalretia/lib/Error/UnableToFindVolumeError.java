/*
 * Operation-blocking error for a missing volume. It accepts a string or int id, or an operation
 * plus a name. All three constructors write the volumeID key, so a name passed to the third one
 * also lands there.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class UnableToFindVolumeError extends OperationBlockingError
{
  public UnableToFindVolumeError(String volumeID)
  {
    super(ErrorCode.UNABLE_TO_FIND_VOLUME);
    setDetail("volumeID", volumeID);
  }

  public UnableToFindVolumeError(int volumeID)
  {
    super(ErrorCode.UNABLE_TO_FIND_VOLUME);
    // This overload passes the int itself rather than a string form.
    setDetail("volumeID", volumeID);
  }

  public UnableToFindVolumeError(ZEOperation op, String name)
  {
    super(op, ErrorCode.UNABLE_TO_FIND_VOLUME);
    setDetail("volumeID", name);
  }
}
