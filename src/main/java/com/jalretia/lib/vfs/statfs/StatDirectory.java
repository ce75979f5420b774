/*
 * Wraps a Directory so that create, createRecursive, removeIfEmpty and removeRecursive bump their
 * counters in a shared FsStatistics before delegating, while other queries pass straight through.
 * Each Directory or File it hands back is wrapped again with the same statistics object, so
 * counting follows the caller through the tree. This covers parents, resolved children, created
 * directories and iterated nodes. Asynchronous results are relayed through a new promise: its
 * listener rewraps a successful value or copies the failure cause.
 */
package com.jalretia.lib.vfs.statfs;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Future;
import com.jalretia.lib.FutureListener;
import com.jalretia.lib.Promise;
import com.jalretia.lib.SimpleFutureListener;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;

import java.util.Iterator;

public class StatDirectory implements Directory {

  /**
   * The wrapped directory, which every call reaches in the end.
   */
  private final Directory mDirectory;
  /**
   * Shared with every wrapper this one creates. equals compares it by identity, because
   * FsStatistics does not override equals.
   */
  private FsStatistics mFsStatistics;

  public StatDirectory(Directory root, FsStatistics fsStatistics) {
    mDirectory = root;
    mFsStatistics = fsStatistics;
  }

  @Override
  public String getName() {
    return mDirectory.getName();
  }

  @Override
  public AbsolutePath getPath() {
    return mDirectory.getPath();
  }

  @Override
  public Directory getParent() {
    // Wraps the parent as well, so moving upward keeps counting.
    return new StatDirectory(mDirectory.getParent(), mFsStatistics);
  }

  @Override
  public Future<Boolean, VfsError> exists() {
    // exists and the three permission checks are not counted.
    return mDirectory.exists();
  }

  @Override
  public Future<Boolean, VfsError> isReadable() {
    return mDirectory.isReadable();
  }

  @Override
  public Future<Boolean, VfsError> isWriteable() {
    return mDirectory.isWriteable();
  }

  @Override
  public Future<Boolean, VfsError> isExecutable() {
    return mDirectory.isExecutable();
  }

  @Override
  public Directory resolveDirectory(String name) {
    return new StatDirectory(mDirectory.resolveDirectory(name), mFsStatistics);
  }

  @Override
  public Directory resolveDirectory(RelativePath path) {
    return new StatDirectory(mDirectory.resolveDirectory(path), mFsStatistics);
  }

  @Override
  public File resolveFile(RelativePath path) {
    return new StatFile(mDirectory.resolveFile(path), mFsStatistics);
  }

  @Override
  public File resolveFile(String name) {
    return new StatFile(mDirectory.resolveFile(name), mFsStatistics);
  }

  @Override
  public Future<Directory, VfsError> create() {
    final Promise<Directory, VfsError> promise = new VfsPromise<Directory>();
    // The count is taken before the inner call starts, so failed or still pending creations are
    // included.
    mFsStatistics.incrementDirectoryCreateCall();
    mDirectory.create().addListener(new FutureListener<Directory, VfsError>() {
      @Override
      public void operationComplete(Future<Directory, VfsError> future) throws Exception {
        if (future.isSuccess()) {
          // The created directory is wrapped again so that calls on it are counted too.
          promise.setSuccess(new StatDirectory(future.get(), mFsStatistics));
        }
        else {
          promise.setFailure(future.cause());
        }
      }
    });
    return promise;
  }

  @Override
  public Future<Directory, VfsError> createRecursive() {
    final Promise<Directory, VfsError> promise = new VfsPromise<Directory>();
    mFsStatistics.incrementDirectoryCreateRecursive();
    mDirectory.createRecursive().addListener(new FutureListener<Directory, VfsError>() {
      @Override
      public void operationComplete(Future<Directory, VfsError> future) throws Exception {
        if (future.isSuccess()) {
          promise.setSuccess(new StatDirectory(future.get(), mFsStatistics));
        }
        else {
          promise.setFailure(future.cause());
        }
      }
    });
    return promise;
  }

  @Override
  public Future<Void, VfsError> removeIfEmpty() {
    final Promise<Void, VfsError> promise = new VfsPromise<Void>();
    mFsStatistics.incrementDirectoryRemoveIfEmptyDirectory();
    // SimpleFutureListener is bound to the returned promise, which is the only link between the
    // inner future and the caller. The counter has already moved, whatever the outcome.
    mDirectory.removeIfEmpty().addListener(new SimpleFutureListener(promise));
    return promise;
  }

  @Override
  public Future<Void, VfsError> removeRecursive() {
    final Promise<Void, VfsError> promise = new VfsPromise<Void>();
    mFsStatistics.incrementDirectoryRemoveRecursiveCall();
    mDirectory.removeRecursive().addListener(new SimpleFutureListener(promise));
    return promise;
  }

  @Override
  public Future<Iterator<Node>, VfsError> iterator() {
    final Promise<Iterator<Node>, VfsError> promise = new VfsPromise<Iterator<Node>>();
    // Listing is not counted; only the nodes it yields are wrapped.
    mDirectory.iterator().addListener(new FutureListener<Iterator<Node>, VfsError>() {
      @Override
      public void operationComplete(Future<Iterator<Node>, VfsError> future) throws Exception {
        if (future.isSuccess()) {
          final Iterator<Node> nodes = future.get();
          // Each node is wrapped in next(), like the directory and file iterators below.
          promise.setSuccess(new Iterator<Node>() {
            @Override
            public boolean hasNext() {
              return nodes.hasNext();
            }

            @Override
            public Node next() {
              Node node = nodes.next();
              // Any node that is not a directory is taken as a file and wrapped as a StatFile.
              return node.isDirectory() ? new Node(new StatDirectory(node.getDirectory(), mFsStatistics))
                : new Node(new StatFile(node.getFile(), mFsStatistics));
            }

            @Override
            public void remove() {
              // Removal goes straight to the inner iterator.
              nodes.remove();
            }
          });
        }
        else {
          promise.setFailure(future.cause());
        }
      }
    });
    return promise;
  }

  @Override
  public Future<Iterator<Directory>, VfsError> directoryIterator() {
    final Promise<Iterator<Directory>, VfsError> promise = new VfsPromise<Iterator<Directory>>();
    mDirectory.directoryIterator().addListener(new FutureListener<Iterator<Directory>, VfsError>() {
      @Override
      public void operationComplete(Future<Iterator<Directory>, VfsError> future) throws Exception {
        if (future.isSuccess()) {
          // StatDirectoryIterator wraps each directory only as next() reaches it.
          promise.setSuccess(new StatDirectoryIterator(future.get(), mFsStatistics));
        }
        else {
          promise.setFailure(future.cause());
        }
      }
    });
    return promise;
  }

  @Override
  public Future<Iterator<File>, VfsError> fileIterator() {
    final Promise<Iterator<File>, VfsError> promise = new VfsPromise<Iterator<File>>();
    mDirectory.fileIterator().addListener(new FutureListener<Iterator<File>, VfsError>() {
      @Override
      public void operationComplete(Future<Iterator<File>, VfsError> future) throws Exception {
        if (future.isSuccess()) {
          promise.setSuccess(new StatFileIterator(future.get(), mFsStatistics));
        }
        else {
          promise.setFailure(future.cause());
        }
      }
    });
    return promise;
  }

  @Override
  public Future<WriteInfo, VfsError> copy(Directory copy) {
    // Passes this wrapper, not the inner directory, as the source, so any calls VfsUtils makes on
    // the source go through the counting methods here. The copy itself moves no counter.
    return VfsUtils.copy(this, copy);
  }

  @Override
  public Future<Boolean, VfsError> isEmpty() {
    return mDirectory.isEmpty();
  }

  @Override
  public Future<Void, VfsError> removeContent() {
    // Unlike the other methods, this builds a plain Promise with VfsError.class. removeContent
    // bumps no counter.
    final Promise<Void, VfsError> promise = new Promise<Void, VfsError>(VfsError.class);
    mDirectory.removeContent().addListener(new SimpleFutureListener(promise));
    return promise;
  }

  @Override
  public Future<Long, VfsError> size() {
    // Directory size is not counted; only StatFile.size moves FILE_SIZE_CALL.
    return mDirectory.size();
  }

  /**
   * Two wrappers are equal only when their inner directories are equal and they share the very
   * same FsStatistics instance.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    StatDirectory statDirectory = (StatDirectory) o;

    if (!mDirectory.equals(statDirectory.mDirectory)) {
      return false;
    }
    if (!mFsStatistics.equals(statDirectory.mFsStatistics)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the inner hash with the identity hash of the statistics object, in step with
    // equals.
    int result = mDirectory.hashCode();
    result = 31 * result + mFsStatistics.hashCode();
    return result;
  }
}
