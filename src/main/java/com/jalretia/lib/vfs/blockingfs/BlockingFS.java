/*
 * Filesystem rooted at one real directory. Its root is a BlockingDirectory named "/" at that path,
 * its free space is the usable space of that path's partition, and it always reports that it can
 * read and write.
 */
package com.jalretia.lib.vfs.blockingfs;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.ZxVFS;

import java.io.File;

public class BlockingFS implements ZxVFS
{
  private final BlockingDirectory mRoot;
  private final File mRealRoot;

  public BlockingFS(AbsolutePath realRoot)
  {
    mRealRoot = new File(realRoot.toString());
    mRoot = new BlockingDirectory(this, "/", realRoot);
  }

  @Override
  public Directory getRoot()
  {
    return mRoot;
  }

  @Override
  public long getAvailableSpace()
  {
    return mRealRoot.getUsableSpace();
  }

  @Override
  public boolean hasReadCapability()
  {
    return true;
  }

  @Override
  public boolean hasWriteCapability()
  {
    return true;
  }
}
