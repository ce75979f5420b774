/*
 * Error for unreadable backup stats, recording the affected account.
 */
package com.jalretia.lib.Error;

public class UnableToReadBackupStatsError extends ZxError
{
  public UnableToReadBackupStatsError(String account)
  {
    super(ErrorCode.UNABLE_TO_READ_BACKUP_STATS);
    setDetail("account", account);
  }

}
