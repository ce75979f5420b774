/*
 * Directory for the async backend. It keeps the NIO directory behaviour but resolves children as
 * AsyncDirectory and AsyncFile, whose streams use asynchronous channels, and it copies through the
 * shared directory copy helper.
 */
package com.jalretia.lib.vfs.asyncfs;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Future;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.niofs.NioDirectory;

class AsyncDirectory extends NioDirectory {

  public AsyncDirectory(ZxVFS nioFS, String name, AbsolutePath path) {
    super(nioFS, name, path);
  }

  @Override
  public Directory resolveDirectory(String name) {
    // Only single path components are accepted; a name containing the separator throws at once
    // rather than yielding a failed future.
    if(name.contains(ZxVFS.PATH_SEPARATOR)) {
      throw new RuntimeException("Cannot handle a path.");
    }
    return new AsyncDirectory(mNioFS, name, mAbsolutePath.addChild(name));
  }

  @Override
  public File resolveFile(String name) {
    if(name.contains(ZxVFS.PATH_SEPARATOR)) {
      throw new RuntimeException("Cannot resolve file with absolute path");
    }
    return new AsyncFile(mNioFS, this, name);
  }

  @Override
  public Future<WriteInfo, VfsError> copy(Directory copy) {
    return VfsUtils.copy(this, copy);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Equality needs the exact same class, an equal VFS and an equal absolute path; the name is
    // not compared.
    if (o == null || getClass() != o.getClass()) return false;

    AsyncDirectory nodes = (AsyncDirectory) o;

    if (!mNioFS.equals(nodes.mNioFS)) return false;
    return mAbsolutePath.equals(nodes.mAbsolutePath);

  }
}
