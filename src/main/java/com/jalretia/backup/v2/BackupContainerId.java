/*
 * Identifies a backup container by its type plus at most one key, either a ZimbraId or a time,
 * depending on which constructor was used.
 */
package com.jalretia.backup.v2;

import org.openzal.zal.ZimbraId;

public class BackupContainerId
{
  private final ZimbraId mZimbraId;
  private final BackupContainerType mBackupContainerType;
  private final Long mTime;

  public BackupContainerId(ZimbraId zimbraId, BackupContainerType backupContainerType) {
    mZimbraId = zimbraId;
    mTime = null;
    mBackupContainerType = backupContainerType;
  }

  public BackupContainerId(BackupContainerType backupContainerType) {
    mZimbraId = null;
    mTime = null;
    mBackupContainerType = backupContainerType;
  }

  public BackupContainerId(long time, BackupContainerType backupContainerType) {
    mZimbraId = null;
    mTime = time;
    mBackupContainerType = backupContainerType;
  }

  public BackupContainerType getBackupContainerType()
  {
    return mBackupContainerType;
  }

  public ZimbraId getZimbraId()
  {
    // Throws when the instance was built without a ZimbraId, for example by the time constructor,
    // so callers must know how it was made.
    if (mZimbraId==null) throw new RuntimeException();

    return mZimbraId;
  }

  public long getDate()
  {
    // mTime is a boxed Long so that null can mark it unset. This check fails before unboxing a
    // null would.
    if (mTime==null) throw new RuntimeException();

    return mTime;
  }
}
