/*
 * Concrete directory that takes its path from the stored absolute path and finds its parent by
 * resolving back from the filesystem root.
 */
package com.jalretia.lib.vfs.blockingfs;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.ZxVFS;

import org.jetbrains.annotations.Nullable;

public class BlockingDirectory extends AbstractBlockingDirectory
{
  public BlockingDirectory(ZxVFS fs, String name, AbsolutePath absolutePath)
  {
    super(fs, name, absolutePath);
  }

  @Override
  public AbsolutePath getPath()
  {
    return mAbsolutePath;
  }

    /**
     * The parent is found by making this path relative to the root and resolving that path's
     * parent from the root; the root itself has no parent and gets null.
     */
    @Nullable
  @Override
  public Directory getParent()
  {
    Directory root = mBlockingFS.getRoot();
    RelativePath relative = mAbsolutePath.relativeTo(root.getPath());
    if(relative.hasParent())
    {
      return root.resolveDirectory(relative.getParent());
    }
    else
    {
      return null;
    }
  }
}
