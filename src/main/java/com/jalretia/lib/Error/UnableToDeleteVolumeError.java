/*
 * Error for a volume that could not be deleted, carrying its name.
 */
package com.jalretia.lib.Error;

public class UnableToDeleteVolumeError extends ZxError
{
  public UnableToDeleteVolumeError(String name)
  {
    super(ErrorCode.UNABLE_TO_DELETE_VOLUME);
    setDetail("name", name);
  }
}
