/*
 * Error for an unreadable configuration backup. It keeps the AbsolutePath for getPath and stores
 * the path's text form as the file detail.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.vfs.AbsolutePath;

public class UnableToReadConfigurationBackupFileError extends ZxError
{
  public AbsolutePath getPath()
  {
    return mPath;
  }

  private final AbsolutePath mPath;

  public UnableToReadConfigurationBackupFileError(AbsolutePath path)
  {
    super(ErrorCode.UNABLE_TO_READ_CONFIGURATION_BACKUP);
    // The path must be non-null, since toString is called on it before it is stored.
    setDetail("file", path.toString());
    mPath = path;
  }

}
