/*
 * Handle for a held backup store lock, released through unlock.
 */
package com.jalretia.backup.v2;

public interface BackupLock
{
  void unlock();
}
