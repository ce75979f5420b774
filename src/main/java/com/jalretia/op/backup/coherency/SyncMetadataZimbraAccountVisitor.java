/*
 * Account visitor that logs each visited backup account's id and then writes the account back
 * through the store accessor supplied at construction. The accessor is a Guice assisted parameter,
 * so it is passed per instance through the matching factory's create method.
 */
package com.jalretia.op.backup.coherency;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.lib.log.ZELog;

public class SyncMetadataZimbraAccountVisitor extends BackupAccountVisitor
{
  private final BackupStoreAccessor     mStoreAccessor;

  @Inject
  public SyncMetadataZimbraAccountVisitor(
    @Assisted BackupStoreAccessor storeAccessor

  ) {
    mStoreAccessor = storeAccessor;
  }

  @Override
  protected void _visit(
    BackupAccount entry,
    ContentAccessorFactory contentAccessorFactory,
    ReadInfo readInfo)
    throws Exception
  {
    ZELog.backup.info("Updating backup metadata for " + entry.getId().toString());
    mStoreAccessor.writeBackupAccount(entry);
  }
}
