/*
 * Factory contract that builds a JSON exception handler bound to the given store accessor.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.op.backup.JSONExceptionHandler;

public interface JSONExceptionHandlerFactory
{
  JSONExceptionHandler create( BackupStoreAccessor backupStoreAccessor );
}
