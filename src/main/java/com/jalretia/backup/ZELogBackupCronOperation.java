/*
 * Describes a backup-module cron operation named "LogBackup": it returns the cron string given at
 * construction and an id that is null until setId is called.
 */
package com.jalretia.backup;

import com.jalretia.lib.CronOperation;
import com.jalretia.op.ModuleName;

public class ZELogBackupCronOperation implements CronOperation
{

  private String mId = null;
  private String mCronString = null;

  public ZELogBackupCronOperation(
    String cronString
  )
  {
    mCronString = cronString;
  }

  @Override
  public ModuleName getModule()
  {
    return ModuleName.BACKUP;
  }

  @Override
  public String getName()
  {
    return "LogBackup";
  }

  @Override
  public String getCronString()
  {
    return mCronString;
  }

  @Override
  public String getId()
  {
    return mId;
  }

  @Override
  public void setId(String id)
  {
    mId = id;
  }

  @Override
  public void run()
  {
  }
}
