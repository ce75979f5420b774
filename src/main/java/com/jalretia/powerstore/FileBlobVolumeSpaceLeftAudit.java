/*
 * Guards writes to a volume by tracking its free space in bytes and refusing items that would
 * leave the free space at or below a threshold given in megabytes. The cached value is read from
 * the disk at construction and on refresh, and lowered locally after each passing check, so the
 * disk is queried again only when the cached estimate gets near the threshold.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.Error.UnavailableFreeSpaceError;

import java.io.File;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class FileBlobVolumeSpaceLeftAudit implements VolumeSpaceLeftAudit
{

  @NotNull
  private final File mVolumePath;
  /**
   * Compared against megabyte values, so it is in megabytes, while mCurrentFreeSpace holds bytes.
   */
  private final long mThreshold;
  @NotNull
  private final UUID mOperationId;
  private long       mCurrentFreeSpace;

  public FileBlobVolumeSpaceLeftAudit(@NotNull UUID operationId, @NotNull File volumePath, long threshold)
  {
    mOperationId = operationId;
    mVolumePath = volumePath;
    mThreshold = threshold;
    updateCurrentFreeSpace();
  }

  @Override
  public void setCurrentFreeSpace(long freeSpace)
  {
    mCurrentFreeSpace = freeSpace;
  }

  @Override
  public void checkSpaceLeft() throws UnavailableFreeSpaceError
  {
    checkSpaceLeft(0);
  }

  @Override
  public void checkSpaceLeft(long itemSize) throws UnavailableFreeSpaceError
  {
    // For example, with 600 MB cached, a 500 MB threshold and a 50 MB item, 550 is above 500, so
    // the check passes and the cache becomes 550 MB.
    long spaceLeft = mCurrentFreeSpace - itemSize;
    if (bytesToMegabytes(spaceLeft) <= mThreshold) {
      // We have less than mThreshold of space left. User file system data could be not up to date

      updateCurrentFreeSpace();
      spaceLeft = mCurrentFreeSpace - itemSize;

      if (bytesToMegabytes(spaceLeft) <= mThreshold) {
        throw new UnavailableFreeSpaceError(mOperationId, bytesToMegabytes(spaceLeft));
      }
    }
    else {
      setCurrentFreeSpace(spaceLeft);
    }
  }

  private long bytesToMegabytes(long size)
  {
    // Integer division truncates, so 1,572,863 bytes become 1 megabyte and any negative value
    // under one megabyte becomes 0.
    return (size / 1024) / 1024;
  }

  @Override
  public void updateCurrentFreeSpace()
  {
    setCurrentFreeSpace(mVolumePath.getUsableSpace());
  }

  @Override
  public long getCurrentFreeSpace()
  {
    return bytesToMegabytes(mCurrentFreeSpace);
  }
}
