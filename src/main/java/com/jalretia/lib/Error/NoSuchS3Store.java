/*
 * Signals NO_SUCH_S3_VOLUME and names the volume in detail 'volumeName'.
 */
package com.jalretia.lib.Error;

public class NoSuchS3Store extends ZxError
{
  public NoSuchS3Store(String volumeName)
  {
    super(ErrorCode.NO_SUCH_S3_VOLUME);
    setDetail("volumeName", volumeName);
  }
}
