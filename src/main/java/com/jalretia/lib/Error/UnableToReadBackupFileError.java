/*
 * Error for an unreadable backup file, built from a string, an AbsolutePath, or an AbsolutePath
 * plus an entry id. Every constructor sets the file detail as text. Only the path-based ones fill
 * mFilePath, and only the last sets mEntryId, so otherwise those getters return null.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.vfs.AbsolutePath;

public class UnableToReadBackupFileError extends ZxError
{
  public UnableToReadBackupFileError(String file)
  {
    super(ErrorCode.UNABLE_TO_READ_BACKUP_FILE);
    setDetail("file", file);
  }

  public UnableToReadBackupFileError(AbsolutePath path)
  {
    super(ErrorCode.UNABLE_TO_READ_BACKUP_FILE);
    mFilePath = path;
    // The path must be non-null, because its toString supplies the detail.
    setDetail("file", path.toString());
  }

  public AbsolutePath getFilePath()
  {
    return mFilePath;
  }

  private AbsolutePath mFilePath;

  public String getEntryId()
  {
    return mEntryId;
  }

  private String mEntryId;

  public UnableToReadBackupFileError(
      AbsolutePath file,
      String entryId)
  {
    super(ErrorCode.UNABLE_TO_READ_BACKUP_FILE);
    mEntryId = entryId;
    mFilePath = file;
    setDetail("file", file.toString());
  }

}
