package com.jalretia.backup.v2;

/**
 * Lock handle whose unlock does nothing.
 */
public class BackupLockStub implements BackupLock
{
  @Override
  public void unlock()
  {
  }
}
