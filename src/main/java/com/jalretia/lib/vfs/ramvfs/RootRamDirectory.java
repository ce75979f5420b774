/*
 * Represents the in-memory root directory, which always exists and takes its name and path from
 * RootPath. Both create calls return it unchanged. It has no parent, which is where the
 * createRecursive and getPath chains of RamDirectory stop.
 */
package com.jalretia.lib.vfs.ramvfs;

import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.RootPath;
import com.jalretia.lib.vfs.VfsError;

public class RootRamDirectory extends AbstractRamDirectory {

  public RootRamDirectory( RamFS ramFs ) {
    super( ramFs, new RootPath().toString( ) );
    // The root is marked as existing from the start, which makes file and directory creation
    // directly under it possible.
    mExists = true;
  }

  @Override public Future<Directory, VfsError> create() {
    return new Promise<Directory, VfsError>( VfsError.class ).setSuccess( this );
  }

  @Override public Future<Directory, VfsError> createRecursive() {
    return new Promise<Directory, VfsError>( VfsError.class ).setSuccess( this );
  }

  @Override public AbsolutePath getPath() {
    return new RootPath();
  }

  @Override public Directory getParent() {
    // The root returns null as its parent.
    return null;
  }
}
