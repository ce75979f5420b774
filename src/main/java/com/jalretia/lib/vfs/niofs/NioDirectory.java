/*
 * Represents a directory in the NIO-backed file system, reusing BlockingDirectory behaviour while
 * producing NioFile and NioDirectory children. Children are resolved one name at a time, and
 * equality depends on the owning file system plus the absolute path.
 */
package com.jalretia.lib.vfs.niofs;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.blockingfs.BlockingDirectory;

public class NioDirectory extends BlockingDirectory {
  protected ZxVFS mNioFS;

  public NioDirectory(final ZxVFS nioFS, final String name, final AbsolutePath path) {
    super(nioFS, name, path);
    mNioFS = nioFS;
  }

  @Override
  public File resolveFile(final String name) {
    // Only a single path component is accepted; a name such as "a/b" throws instead of being split
    // into steps.
    if (name.contains("/")) {
      throw new RuntimeException("Cannot resolve file with absolute path");
    }
    return new NioFile(mNioFS, this, name);
  }

  @Override
  public Directory resolveDirectory(final String name) {
    if (name.contains("/")) {
      throw new RuntimeException("Cannot handle a path.");
    }
    return new NioDirectory(mNioFS, name, mAbsolutePath.addChild(name));
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final NioDirectory nodes = (NioDirectory) o;

    // Two directories match only when they share both the file system and the absolute path;
    // hashCode combines the same two fields, so it stays consistent with equals.
    if (!mNioFS.equals(nodes.mNioFS)) {
      return false;
    }
    return mAbsolutePath.equals(nodes.mAbsolutePath);
  }

  @Override
  public int hashCode() {
    int result = mNioFS.hashCode();
    result = 31 * result + mAbsolutePath.hashCode();
    return result;
  }
}
