/*
 * Declares a free-space audit for a volume: set, refresh or read the current free space, and check
 * it against a default or given limit.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.Error.UnavailableFreeSpaceError;

public interface VolumeSpaceLeftAudit
{
  void setCurrentFreeSpace(long currentFreeSpace);

  void checkSpaceLeft()
  throws UnavailableFreeSpaceError;

  void checkSpaceLeft(long limit)
  throws UnavailableFreeSpaceError;

  void updateCurrentFreeSpace();

  long getCurrentFreeSpace();
}
