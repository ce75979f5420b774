/*
 * Error for a missing backup folder, recording the affected account as a detail.
 */
package com.jalretia.lib.Error;

public class UnableToFindBackupFolderForAccountError extends ZxError
{
  public UnableToFindBackupFolderForAccountError(String account)
  {
    super(ErrorCode.UNABLE_TO_FIND_BACKUP_FOLDER_FOR_ACCOUNT);
    setDetail("account", account);
  }
}
