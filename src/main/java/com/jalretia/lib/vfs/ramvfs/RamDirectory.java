/*
 * Represents a non-root in-memory directory that keeps a reference to its parent. Its path is
 * rebuilt on each call from the parent's path plus its own name. createRecursive creates any
 * missing ancestors from the top down, and the chain ends at the root, which always exists.
 */
package com.jalretia.lib.vfs.ramvfs;

import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

public class RamDirectory extends AbstractRamDirectory {

  private final Directory mParent;

  public RamDirectory( RamFS ramFs, Directory parent, String name ) {
    super( ramFs, name );
    mParent = parent;
    // New directories do not exist until create or createRecursive is called.
    mExists = false;
  }

  /**
   * Marks this directory as existing without checking the parent; createRecursive is the method
   * that also brings ancestors into existence.
   */
  @Override public Future<Directory, VfsError> create() {
    mExists = true;
    return new Promise<Directory, VfsError>( VfsError.class ).setSuccess( this );
  }

  /**
   * Ancestors are created before this directory, so a parent never ends up missing below an
   * existing child. An existing directory returns itself without touching its ancestors.
   */
  @Override public Future<Directory, VfsError> createRecursive() {
    Promise<Directory, VfsError> returnFuture = new VfsPromise<>( );
    try {
      if( !exists( ).syncAndGet( ) ) {
        mParent.createRecursive( ).syncAndGet( );
        create( ).syncAndGet( );
      }
    } catch ( VfsError e ) {
      return returnFuture.setFailure( e );
    }
    return returnFuture.setSuccess( this );
  }

  @Override
  public AbsolutePath getPath() {
    return mParent.getPath().addChild( getName() );
  }

  @Override public Directory getParent() {
    return mParent;
  }
}
