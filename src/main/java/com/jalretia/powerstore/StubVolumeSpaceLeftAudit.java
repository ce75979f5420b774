/*
 * A VolumeSpaceLeftAudit that never measures anything. Its checks never throw, and free-space
 * values it is given are dropped.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.Error.UnavailableFreeSpaceError;

/**
 * Implementation of VolumeSpaceLeftAudit that do nothing.
 */
public class StubVolumeSpaceLeftAudit implements VolumeSpaceLeftAudit
{

  @Override
  public void setCurrentFreeSpace(long freeSpace)
  {
  }

  @Override
  public void checkSpaceLeft() throws UnavailableFreeSpaceError
  {
  }

  @Override
  public void checkSpaceLeft(long itemSize) throws UnavailableFreeSpaceError
  {
  }

  @Override
  public void updateCurrentFreeSpace()
  {
  }

  @Override
  public long getCurrentFreeSpace()
  {
    // Returns -1 whatever setCurrentFreeSpace was given, because that value is never stored.
    return -1L;
  }
}
