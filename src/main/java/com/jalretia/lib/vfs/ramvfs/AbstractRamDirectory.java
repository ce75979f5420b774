/*
 * Keeps an in-memory directory as a list of child nodes, guarded by one reentrant lock, with an
 * existence flag that subclasses set. Resolving a name returns the matching child or appends a new
 * child that does not exist yet, so the tree is built lazily and only create calls mark entries as
 * existing. Removal and content clearing walk the children under the lock, removing files and
 * recursing into subdirectories synchronously, then drop the node list. Every operation returns a
 * promise that is already completed, and recursive calls into children happen while this
 * directory's lock is held.
 */
package com.jalretia.lib.vfs.ramvfs;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractRamDirectory implements Directory {

  protected final RamFS mRamFs;
  private final   String mName;
  /**
   * Children in insertion order; this can include nodes that were resolved but never created,
   * which directoryIterator, fileIterator and isEmpty filter out by their exists flag.
   */
  protected final ArrayList<Node> mNodes;
  /**
   * Set by subclasses: the root starts true, other directories start false until create.
   */
  protected       boolean         mExists;
  protected final ReentrantLock   mLock;

  public AbstractRamDirectory( RamFS ramFs, String name ) {
    mRamFs = ramFs;
    mName = name;
    mNodes = new ArrayList<>();
    mLock = new ReentrantLock();
  }

  public abstract Future<Directory, VfsError> create();

  public abstract Future<Directory, VfsError> createRecursive();

  /**
   * The existence check runs before the lock is taken, and a directory that does not exist counts
   * as removed. Emptiness here means no child nodes at all, unlike isEmpty, which ignores children
   * that do not exist. A directory whose children were only resolved therefore fails with an error
   * here but reports true from isEmpty. On success only the flag is cleared; the parent keeps its
   * node, so resolving the name again returns this same object.
   */
  @Override public Future<Void, VfsError> removeIfEmpty() {
    Promise<Void, VfsError> returnFuture = new Promise<>( VfsError.class );
    try {
      if( !exists().syncAndGet( ) ) {
        return returnFuture.setSuccess( null );
      }
    } catch ( VfsError ex ) {
      return returnFuture.setFailure( ex );
    }
    mLock.lock();
    try {
      if( mNodes.size( ) == 0 ) {
        mExists = false;
        return returnFuture.setSuccess( null );
      } else {
        return returnFuture
            .setFailure( new IOException( getPath( ) + " is not empty. Cannot be removed." )
            );
      }
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Each child's result is awaited before the next child is handled. The first failing child stops
   * the walk: children handled before it are already removed, while this directory's node list and
   * flag stay unchanged. A directory that does not exist returns success without touching its
   * children.
   */
  @Override public Future<Void, VfsError> removeRecursive() {

    Promise<Void, VfsError> returnFuture = new Promise<>( VfsError.class );

    mLock.lock();
    try {
      if( !exists().syncAndGet( ) ) {
        return returnFuture.setSuccess( null );
      }
      for( Node node : mNodes ) {
        if( node.isDirectory() ) {
          node.getDirectory().removeRecursive().syncAndGet();
        } else if( node.isFile() ) {
          node.getFile().remove().syncAndGet();
        }
      }
      // Dropping the nodes means that later resolves under this directory build fresh,
      // non-existing children instead of reusing the removed ones.
      mNodes.clear();
      mExists = false;
    } catch ( VfsError vfsError ) {
      return returnFuture.setFailure( vfsError );
    } finally {
      mLock.unlock();
    }

    return returnFuture.setSuccess( null );
  }

  /**
   * Two directories are equal when they have the same concrete class, equal child lists, equal
   * names and equal filesystems; the existence flag is not compared.
   */
  @Override
  public boolean equals( Object o ) {
    if( this == o ) {
      return true;
    }
    if( o == null || getClass() != o.getClass() ) {
      return false;
    }

    AbstractRamDirectory that = (AbstractRamDirectory) o;

    if( mNodes != null ? !mNodes.equals( that.mNodes ) : that.mNodes != null ) {
      return false;
    }
    if( mName != null ? !mName.equals( that.mName ) : that.mName != null ) {
      return false;
    }
    if( mRamFs != null ? !mRamFs.equals( that.mRamFs ) : that.mRamFs != null ) {
      return false;
    }

    return true;
  }

  /**
   * Uses the same three fields as equals, folded with the usual multiplier of 31, so equal
   * directories hash alike.
   */
  @Override
  public int hashCode() {
    int result = mRamFs != null ? mRamFs.hashCode( ) : 0;
    result = 31 * result + (mName != null ? mName.hashCode( ) : 0);
    result = 31 * result + (mNodes != null ? mNodes.hashCode( ) : 0);
    return result;
  }

  /**
   * The slash check runs before the lock, so only single names are accepted. A child with the same
   * name that is a file causes an exception. Otherwise a new non-existing RamDirectory is
   * appended, so calling resolveDirectory("a") twice returns the same instance.
   */
  @Override public Directory resolveDirectory( String name ) {
    if( name.contains( "/" ) ) {
      throw new RuntimeException( "Cannot handle a path." );
    }

    mLock.lock();
    try {
      for( Node node : mNodes ) {
        if( node.getName().equals( name ) ) {
          if( node.isDirectory() ) {
            return node.getDirectory();
          }
          throw new RuntimeException( node.getFile().getPath() + " exists but it is not a directory.");
        }
      }

      Directory newDirectory = new RamDirectory( mRamFs, this, name );
      mNodes.add( new Node( newDirectory ) );
      return newDirectory;
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Resolves one segment at a time from this directory, appending missing intermediate nodes as
   * non-existing. For "a/b" it resolves child "a" here, then "b" under "a", and creates nothing.
   */
  @Override public Directory resolveDirectory( RelativePath path ) {
    Directory currentDir = this;
    for( String name : path ) {
      currentDir = currentDir.resolveDirectory( name );
    }
    return currentDir;
  }

  /**
   * The search runs before the slash check, so a name containing a slash still returns an existing
   * child with that exact name. Only a new entry is rejected. A matching directory causes an
   * exception instead.
   */
  @Override public File resolveFile( String name ) {
    mLock.lock();
    try {
      for( Node node : mNodes ) {
        if( node.getName().equals( name ) ) {
          if( node.isFile() ) {
            return node.getFile();
          }
          throw new RuntimeException( name + " is a Directory, not a File.");
        }
      }

      if( name.contains( "/" ) ) {
        throw new RuntimeException( "Cannot resolve file with absolute path" );
      }
      File newFile = new RamFile( mRamFs, this, name );
      mNodes.add( new Node( newFile ) );
      return newFile;
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Splits the path at its last slash. For "a/b/c.txt", directory "a/b" is resolved first, then
   * the path's name is resolved as a file inside it. A path without a slash resolves the file
   * directly here.
   */
  @Override public File resolveFile( RelativePath relativePath ) {
    String pathString = relativePath.toString( );
    Directory currentDir = this;
    if( pathString.contains( "/" ) ) {
      currentDir = currentDir.resolveDirectory(
          new RelativePath( pathString.substring( 0, pathString.lastIndexOf( "/" ) ) )
      );
    }
    return currentDir.resolveFile(
        relativePath.getName( )
    );
  }

  /**
   * Unlike directoryIterator and fileIterator, this yields every child node, including ones never
   * created, and iterates the live list rather than a snapshot.
   */
  @Override public Future<Iterator<Node>, VfsError> iterator() {
    mLock.lock();
    try {
      return new Promise<Iterator<Node>, VfsError>( VfsError.class ).setSuccess( mNodes.iterator( ) );
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Builds a snapshot under the lock that holds only child directories whose exists flag is true.
   */
  @Override public Future<Iterator<Directory>, VfsError> directoryIterator() {
    Promise<Iterator<Directory>, VfsError>
                   returnFuture = new Promise<>( VfsError.class );
    mLock.lock();
    try {
      List<Directory> directoryList = new ArrayList<>( );
      for( Node node : mNodes ) {
        if( node.isDirectory() && node.getDirectory().exists().syncAndGet( ) ) {
          directoryList.add( node.getDirectory() );
        }
      }
      return returnFuture.setSuccess( directoryList.iterator( ) );
    } catch ( VfsError ex ) {
      return returnFuture.setFailure( ex );
    } finally {
      mLock.unlock();
    }
  }

  @Override public Future<Iterator<File>, VfsError> fileIterator() {
    Promise<Iterator<File>, VfsError>
                   returnFuture = new Promise<>( VfsError.class );
    mLock.lock();
    try {
      List<File> fileList = new ArrayList<>( );
      for( Node node : mNodes ) {
        if( node.isFile() && node.getFile().exists().syncAndGet() ) {
          fileList.add( node.getFile() );
        }
      }
      return returnFuture.setSuccess( fileList.iterator( ) );
    } catch ( VfsError ex ) {
      return returnFuture.setFailure( ex );
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Permission checks always succeed, because the in-memory tree has no access control.
   */
  @Override public Future<Boolean, VfsError> isReadable() {
    return new Promise<Boolean, VfsError>( VfsError.class ).setSuccess( true );
  }

  @Override public Future<Boolean, VfsError> isWriteable() {
    return new Promise<Boolean, VfsError>( VfsError.class ).setSuccess( true );
  }

  @Override public Future<Boolean, VfsError> isExecutable() {
    return new Promise<Boolean, VfsError>( VfsError.class ).setSuccess( true );
  }

  @Override public String getName() {
    return mName;
  }

  @Override public Future<WriteInfo, VfsError> copy( Directory copy ) {
    return VfsUtils.copy( this, copy );
  }

  @Override public abstract AbsolutePath getPath();

  /**
   * Reports only the flag; it does not check whether the parent exists.
   */
  @Override public Future<Boolean, VfsError> exists() {
    return new Promise<Boolean, VfsError>( VfsError.class ).setSuccess( mExists );
  }

  @Override public abstract Directory getParent();

  /**
   * Returns true when no child exists, so a directory holding only resolved but uncreated entries
   * reports empty. A failing child check turns into a failure rather than a result.
   */
  @Override
  public Future<Boolean, VfsError> isEmpty() {
    Promise<Boolean, VfsError> returnFuture = new Promise<>( VfsError.class );
    mLock.lock();
    try {
      if (!mNodes.isEmpty()) {
        for ( Node node : mNodes ) {
          if( node.isDirectory() ) {
            if( node.getDirectory().exists().syncAndGet() ) {
              return returnFuture.setSuccess( false );
            }
          } else if( node.isFile() ) {
            if( node.getFile().exists().syncAndGet() ) {
              return returnFuture.setSuccess( false );
            }
          }
        }
      }
    } catch ( VfsError ex ) {
      return returnFuture.setFailure( ex );
    } finally {
      mLock.unlock();
    }
    return returnFuture.setSuccess( true );
  }

  /**
   * Removes the children in the same way as removeRecursive, but leaves this directory's own
   * existence flag unchanged. The first failure stops the walk and the node list is kept.
   */
  @Override
  public Future<Void, VfsError> removeContent() {
    Promise<Void, VfsError> returnFuture = new Promise<>( VfsError.class );

    mLock.lock();
    try {
      for( Node node : mNodes ) {
        if( node.isFile() ) {
          node.getFile().remove().syncAndGet();
        } else if( node.isDirectory() ) {
          node.getDirectory().removeRecursive().syncAndGet();
        }
      }
      mNodes.clear();
    } catch ( VfsError ex ) {
      return returnFuture.setFailure( ex );
    } finally {
      mLock.unlock();
    }

    return returnFuture.setSuccess( null );
  }

  /**
   * The child list is copied under the lock and summed after the lock is released, so recursive
   * child size calls do not hold this directory's lock. Every node that is not a directory is
   * treated as a file. A child file that was resolved but never created makes the whole call fail,
   * because RamFile.size fails for a missing file.
   */
  @Override
  public Future<Long, VfsError> size() {
    Promise<Long, VfsError> returnFuture = new VfsPromise<>( );
    long size = 0L;
    try {
      List<Node> nodes;
      mLock.lock();
      try {
        nodes = new ArrayList<>( mNodes );
      } finally {
        mLock.unlock();
      }
      Iterator<Node> nodeIterator = nodes.iterator( );
      while( nodeIterator.hasNext( ) ) {
        Node node = nodeIterator.next( );
        if( node.isDirectory( ) ) {
          size += node.getDirectory( ).size( ).syncAndGet( );
        } else {
          size += node.getFile( ).size( ).syncAndGet( );
        }
      }
      returnFuture.setSuccess( size );
    } catch ( VfsError err ) {
      returnFuture.setFailure( err );
    }
    return returnFuture;
  }
}
