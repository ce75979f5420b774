/*
 * Guice assisted-injection factory that builds a SyncMetadataZimbraAccountVisitor for a given
 * store accessor.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupStoreAccessor;

public interface SyncMetadataZimbraAccountVisitorFactory
{
  SyncMetadataZimbraAccountVisitor create(BackupStoreAccessor storeAccessor);
}
