/*
 * Guice assisted injection uses this factory to build a content-check visitor from three objects
 * passed at call time; the parameters match the visitor's @Assisted constructor arguments.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.op.backup.coherency.BackupItemContentFix;

public abstract interface CheckBackupItemContentVisitorFactory
{
  public abstract CheckBackupItemContentVisitor create(@Assisted BackupStoreAccessor backupStoreAccessor, @Assisted LegacyBackupStoreSaveCorruptedFiles saveCorruptedFiles, @Assisted BackupItemContentFix backupItemContentFix);
}
