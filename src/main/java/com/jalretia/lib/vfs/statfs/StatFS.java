/*
 * Serves as the entry point of the counting file system: it wraps a ZxVFS so that the root, and
 * through it every node reached, is a StatDirectory tied to one FsStatistics. Space and capability
 * queries pass straight through and are not counted.
 */
package com.jalretia.lib.vfs.statfs;

import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.ZxVFS;

public class StatFS implements ZxVFS {

  private final ZxVFS mFS;
  private final FsStatistics mFsStatistics;

  public StatFS(ZxVFS zxVFS, FsStatistics fsStatistics) {
    this.mFS = zxVFS;
    this.mFsStatistics = fsStatistics;
  }

  @Override
  public Directory getRoot() {
    // Each call builds a new wrapper around the current root of the inner file system.
    return new StatDirectory(mFS.getRoot(), mFsStatistics);
  }

  @Override
  public long getAvailableSpace() {
    return mFS.getAvailableSpace();
  }

  @Override
  public boolean hasReadCapability() {
    return mFS.hasReadCapability();
  }

  @Override
  public boolean hasWriteCapability() {
    return mFS.hasWriteCapability();
  }
}
