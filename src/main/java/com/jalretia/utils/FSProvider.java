/*
 * Resolves absolute paths into files and directories of the injected VFS, and reports the space
 * the VFS has available. Each path is first made relative to the VFS root's own path and then
 * resolved from that root.
 */
package com.jalretia.utils;

import com.google.inject.Inject;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.ZxVFS;

import org.jetbrains.annotations.NotNull;

public class FSProvider
{
  private final ZxVFS mVfs;

  private final static String ZIMBRA_CONF   = "/opt/zimbra/conf";
  private final static String JALRETIA_LIB   = "/opt/zimbra/lib/ext/jalretia";

  @Inject
  public FSProvider(ZxVFS vfs)
  {
    mVfs = vfs;
  }

  public Directory getDirectory(@NotNull AbsolutePath path)
  {
    return mVfs.getRoot().resolveDirectory(toRelative(path));
  }

  public File getFile(@NotNull AbsolutePath path)
  {
    return mVfs.getRoot().resolveFile(toRelative(path));
  }

  private RelativePath toRelative(AbsolutePath path)
  {
    // Both resolvers share this conversion, so every path is interpreted against the current
    // root's path.
    return path.relativeTo(mVfs.getRoot().getPath());
  }

  public long getAvailableSpace()
  {
    return mVfs.getAvailableSpace();
  }
}
