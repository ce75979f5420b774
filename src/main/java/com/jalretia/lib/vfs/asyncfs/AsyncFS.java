/*
 * VFS rooted at a real local directory, with an AsyncDirectory named "/" as its root. Free space
 * is the usable space of that directory, and read and write capability are always reported.
 */
package com.jalretia.lib.vfs.asyncfs;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.ZxVFS;

import java.io.File;

public class AsyncFS implements ZxVFS {

  private final AsyncDirectory mRoot;
  private final File mRealRoot;

  public AsyncFS(AbsolutePath realRoot) {
    mRealRoot = new File(realRoot.toString());
    mRoot = new AsyncDirectory(this, "/", realRoot);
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
