/*
 * Factory contract that builds a content-fetch visitor bound to the given store accessor.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.BackupStoreAccessor;

public abstract interface FetchZimbraContentVisitorFactory
{
  public abstract FetchZimbraContentVisitor create(BackupStoreAccessor backupStoreAccessor);
}
