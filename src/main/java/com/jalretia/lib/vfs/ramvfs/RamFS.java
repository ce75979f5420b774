/*
 * Provides an in-memory filesystem with a single root directory, reporting unlimited space and
 * full read and write capability. emptyRamFS swaps in a new root, so directories obtained earlier
 * stay attached to the old tree.
 */
package com.jalretia.lib.vfs.ramvfs;

import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.ZxVFS;

public class RamFS implements ZxVFS {

  public Directory ROOT;

  public RamFS() {
    ROOT = new RootRamDirectory( this );
  }

  @Override public Directory getRoot() {
    return ROOT;
  }

  @Override public long getAvailableSpace() {
    return Long.MAX_VALUE;
  }

  @Override public boolean hasReadCapability() {
    return true;
  }

  @Override public boolean hasWriteCapability() {
    return true;
  }

  public void emptyRamFS() {
    ROOT = new RootRamDirectory( this );
  }
}
