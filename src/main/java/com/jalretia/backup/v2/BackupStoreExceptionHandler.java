/*
 * Callback given a throwable and the throwables already seen; returns a boolean and may throw.
 */
package com.jalretia.backup.v2;

import java.util.Set;

public interface BackupStoreExceptionHandler
{
  public boolean handleException(Throwable exception, Set<Throwable> alreadySeen)
      throws Throwable;
}
