/*
 * Roots an NIO-backed virtual file system at a real directory: it hands out a root NioDirectory
 * carrying that real path and reports free space from the disk holding it.
 */
package com.jalretia.lib.vfs.niofs;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.ZxVFS;

public class NioFS implements ZxVFS {
  private final NioDirectory mRoot;
  private final java.io.File mRealRoot;

  public NioFS(final AbsolutePath realRoot) {
    mRealRoot = new java.io.File(realRoot.toString());
    mRoot = new NioDirectory(this, "/", realRoot);
  }

  @Override
  public Directory getRoot() {
    return mRoot;
  }


  @Override
  public long getAvailableSpace() {
    return mRealRoot.getUsableSpace();
  }
  
  @Override
  public boolean hasReadCapability() {
    return true;
  }
  
  @Override
  public boolean hasWriteCapability() {
    return true;
  }

}
