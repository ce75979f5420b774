/*
 * Gives a directory in the virtual filesystem by mapping its path to a java.io.File on local disk
 * and working on it with blocking calls. Most methods do the disk work right away and hand back a
 * future that is already complete. Subclasses supply getPath() and getParent(). resolveDirectory
 * and resolveFile only build BlockingDirectory and BlockingFile objects and do not touch the disk.
 * iterator() takes one snapshot of the listing, and directoryIterator, fileIterator, isEmpty and
 * removeContent are all built on that snapshot.
 */
package com.jalretia.lib.vfs.blockingfs;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.DirectoryDoesNotExist;
import com.jalretia.lib.vfs.MissingExecutePermissions;
import com.jalretia.lib.vfs.MissingReadPermissions;
import com.jalretia.lib.vfs.MissingWritePermissions;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.ZxVFS;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.openzal.zal.lib.Filter;

/**
 * Two instances are equal when they have the same concrete class, an equal filesystem and an equal
 * absolute path; the name plays no part.
 */
abstract class AbstractBlockingDirectory implements Directory
{
  protected final ZxVFS mBlockingFS;
  protected final String mName;
  /**
   * Child paths from resolveDirectory and equals/hashCode use this field, while disk access goes
   * through getPath(), which the subclass supplies.
   */
  protected final AbsolutePath mAbsolutePath;

  public AbstractBlockingDirectory(ZxVFS fs, String name, AbsolutePath absolutePath)
  {
    mBlockingFS = fs;
    mName = name;
    mAbsolutePath = absolutePath;
  }

  /**
   * Creates only this one level. It fails if a regular file already sits at the path or the parent
   * is not writable, and it counts an existing directory as success.
   */
  public Future<Directory, VfsError> create()
  {
    Promise<Directory, VfsError> promise = new Promise<>(VfsError.class);
    File directory = new File(getPath().toString());

    try{
      checkDirectoryIsNotFile(directory);
      Directory parent = getParent();
      // The root has no parent, so the write check is skipped for it.
      if(parent != null && parent.isWriteable().syncAndGet() == false)
      {
        throw new MissingWritePermissions(parent.getPath());
      }
      // mkdir returns false both when creation fails and when the directory already exists, so
      // exists() is used to tell the two apart.
      if(directory.mkdir() == false)
      {
        if(!directory.exists())
        {
          throw new VfsError(new IOException("Cannot create directory: " + getPath().toString()));
        }
        //If the directory had been already created return success
        else return promise.setSuccess(this);
      }
    } catch (VfsError e){
      return promise.setFailure(e);
    }

    return promise.setSuccess(this);
  }

  /**
   * Creates missing ancestors by recursing up through getParent() until it reaches one that
   * exists, then creates each level on the way back down. For /a/b/c where only /a exists: c asks
   * b, b asks a, a succeeds at once, b is created, then c.
   */
  public Future<Directory,VfsError> createRecursive()
  {
    Promise<Directory, VfsError> promise = new Promise<>(VfsError.class);
    File directory = new File(getPath().toString());
    try{
      checkDirectoryIsNotFile(directory);
      if(directory.exists())
      {
        return promise.setSuccess(this);
      }
      // syncAndGet rethrows a failure from an ancestor as VfsError, which the catch below turns
      // into this promise's failure.
      Directory parentDir = getParent().createRecursive().syncAndGet();
      if( parentDir.exists().syncAndGet())
      {
        return create();
      }
      else
      {
        if (!directory.exists())
        {
          throw new VfsError(new IOException("Cannot create directory: " + getPath().toString()));
        }
        else  //If the directory had been already created return success
          return promise.setSuccess(this);
      }
    } catch (VfsError e){
      return promise.setFailure(e);
    }
  }

  /**
   * A path that does not exist passes this check; only an existing non-directory is rejected.
   */
  public void checkDirectoryIsNotFile(File directory) throws VfsError
  {
    if(directory.exists() && !directory.isDirectory())
    {
      throw new VfsError(new IOException(directory.getAbsolutePath() + " exists but it is not a directory."));
    }
  }

  /**
   * A missing directory counts as success. File.delete removes a directory only when it is empty,
   * so a false result is reported as "not empty".
   */
  public Future<Void,VfsError> removeIfEmpty()
  {
    Promise<Void,VfsError> promise = new Promise<>(VfsError.class);
    try {
      if(!exists().syncAndGet()) {
        return promise.setSuccess(null);
      }
      boolean result = getFile().delete();
      if(!result)
      {
        throw new VfsError(new IOException(getPath() + " is not empty. Cannot be removed."));
      }
    }catch (VfsError err){
      return promise.setFailure(err);
    }

    return promise.setSuccess(null);
  }

  /**
   * FileUtils.deleteDirectory removes the whole tree, including this directory, and any
   * IOException it throws becomes a VfsError failure.
   */
  public Future<Void,VfsError> removeRecursive()
  {
    Promise<Void,VfsError> promise = new Promise<>(VfsError.class);
    try {
      FileUtils.deleteDirectory(getFile());
      return promise.setSuccess(null);
    } catch (IOException e) {
      return promise.setFailure(new VfsError(e));
    }
  }

  /**
   * Takes a single name segment; a name containing '/' throws an unchecked exception instead of
   * failing the future.
   */
  public Directory resolveDirectory(String name)
  {
    if(name.contains("/"))
    {
      throw new RuntimeException("Cannot handle a path.");
    }
    return new BlockingDirectory(mBlockingFS, name, mAbsolutePath.addChild(name));
  }

  /**
   * Steps down one token at a time; an empty path returns this directory.
   */
  public Directory resolveDirectory(RelativePath path)
  {
    Directory directory = this;
    for(String token: path)
    {
      directory = directory.resolveDirectory(token);
    }
    return directory;
  }

  public com.jalretia.lib.vfs.File resolveFile(String name)
  {
    if(name.contains("/"))
    {
      throw new RuntimeException("Cannot resolve file with absolute path");
    }
    return new BlockingFile(mBlockingFS, this, name);
  }

  /**
   * Every token except the last is resolved as a directory, and the file name comes from
   * path.getName(). For a/b/c.txt this walks a then b and resolves c.txt in b.
   */
  public com.jalretia.lib.vfs.File resolveFile(RelativePath path)
  {
    Directory directory = this;
    Iterator<String> tokens = path.iterator();
    while(tokens.hasNext()) {
      String token = tokens.next();
      if (!tokens.hasNext()) {
        continue;
      }
      directory = directory.resolveDirectory(token);
    }
    return directory.resolveFile(path.getName());
  }

  /**
   * listFiles is read once, here, so later changes on disk do not show up while iterating. A null
   * listing, such as for a missing directory, gives an empty iterator instead of a failure.
   */
  public Future<Iterator<Node>, VfsError> iterator()
  {
    Promise<Iterator<Node>, VfsError> promise = new Promise<>(VfsError.class);
    File fileList[] = getFile().listFiles();
    if(fileList == null) {
      return promise.setSuccess(Collections.<Node>emptyList().iterator());
    }

    return promise.setSuccess(new Iterator<Node>() {
      private int mIndex = 0;

      @Override
      public boolean hasNext() {
        return fileList.length > mIndex;
      }

      @Override
      public Node next() {
        File f = fileList[mIndex++];
        if (f.isDirectory()) {
          return new Node(AbstractBlockingDirectory.this.resolveDirectory(f.getName()));
        } else {
          return new Node(AbstractBlockingDirectory.this.resolveFile(f.getName()));
        }
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    });
  }

  @Override
  public Future<Iterator<Directory>, VfsError> directoryIterator()
  {
    Promise<Iterator<Directory>, VfsError> promise = new VfsPromise<>();
    final FilteredIterator<Node> filteredIterator;
    try {
      if(!exists().syncAndGet())
        throw new DirectoryDoesNotExist(getPath());

      if(!isReadable().syncAndGet())
        throw new MissingReadPermissions(getPath().toString());

      if(!isExecutable().syncAndGet())
        throw new MissingExecutePermissions(getPath().toString());

      filteredIterator = new FilteredIterator<>(new Filter<Node>() {
          @Override
        public boolean filterOut(Node itemInfo)
        {
          return !itemInfo.isDirectory();
        }

          @Override
        public void setChildFilter(Filter<Node> filter)
        {
        }
      }, iterator().syncAndGet());
    } catch (VfsError vfsError) {
      return promise.setFailure(vfsError);
    }

    return promise.setSuccess(new Iterator<Directory>(){

        @Override
    public boolean hasNext()
      {
        return filteredIterator.hasNext();
      }

        @Override
    public Directory next()
      {
        return filteredIterator.next().getDirectory();
      }

        @Override
    public void remove()
      {
        filteredIterator.remove();
      }
      }
    );
  }

  @Override
  public Future<Iterator<com.jalretia.lib.vfs.File>, VfsError> fileIterator()
  {
    Promise<Iterator<com.jalretia.lib.vfs.File>,VfsError> promise = new VfsPromise<>();
    final FilteredIterator<Node> filteredIterator;
    try {
      if(!exists().syncAndGet())
        throw new DirectoryDoesNotExist(getPath());

      if(!isReadable().syncAndGet())
        throw new MissingReadPermissions(getPath());

      if(!isExecutable().syncAndGet())
        throw new MissingExecutePermissions(getPath());

      filteredIterator = new FilteredIterator<>(new Filter<Node>() {
        @Override
        public boolean filterOut(Node itemInfo)
        {
          return !itemInfo.isFile();
        }

        @Override
        public void setChildFilter(Filter<Node> filter)
        {
        }
      }, iterator().syncAndGet());
    } catch (VfsError vfsError) {
      return promise.setFailure(vfsError);
    }

    return promise.setSuccess(new Iterator<com.jalretia.lib.vfs.File>(){

          @Override
    public boolean hasNext()
      {
        return filteredIterator.hasNext();
      }

          @Override
    public com.jalretia.lib.vfs.File next()
      {
        return filteredIterator.next().getFile();
      }

          @Override
    public void remove()
      {
        filteredIterator.remove();
      }
    }
    );
  }

  /**
   * Asks the OS about the real path at call time, so the answer can change between calls.
   */
  public Future<Boolean, VfsError> isReadable()
  {
    File directory = new File(getPath().toString());
    return new VfsPromise<Boolean>().setSuccess(directory.canRead());
  }

  public Future<Boolean, VfsError> isWriteable()
  {
    File directory = new File(getPath().toString());
    return new VfsPromise<Boolean>().setSuccess(directory.canWrite());
  }

  public Future<Boolean,VfsError> isExecutable()
  {
    File directory = new File(getPath().toString());
    return new VfsPromise<Boolean>().setSuccess(directory.canExecute());
  }

  public String getName()
  {
    return mName;
  }

  public abstract AbsolutePath getPath();

  public Future<Boolean,VfsError> exists()
  {
    return new VfsPromise<Boolean>().setSuccess(getFile().exists());
  }

  public Future<WriteInfo,VfsError> copy(Directory copy)
  {
    return VfsUtils.copy(this, copy);
  }

  public abstract Directory getParent();

  /**
   * Builds a new File from getPath() on each call instead of caching one.
   */
  private File getFile()
  {
    return new File(getPath().toString());
  }

  /**
   * Is true whenever the listing is empty, which includes a directory that does not exist, because
   * iterator() gives an empty iterator then.
   */
  public Future<Boolean,VfsError> isEmpty()
  {
    try {
      return new VfsPromise<Boolean>().setSuccess(!iterator().syncAndGet().hasNext());
    } catch (VfsError err) {
      return new VfsPromise<Boolean>().setFailure(err);
    }
  }

  /**
   * Removes files one by one and directories with removeRecursive. The first failure stops the
   * loop, and whatever was already deleted stays deleted.
   */
  public Future<Void,VfsError> removeContent()
  {
    Promise<Void,VfsError> promise = new VfsPromise<>();
    try {
      Iterator<Node> nodes = iterator().syncAndGet();
      while(nodes.hasNext()) {
        Node node = nodes.next();
        if(node.isFile()) {
          node.getFile().remove().syncAndGet();
        } else if (node.isDirectory()) {
          node.getDirectory().removeRecursive().syncAndGet();
        }
      }
    } catch (VfsError err) {
      return promise.setFailure(err);
    }

    return promise.setSuccess(null);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    AbstractBlockingDirectory that = (AbstractBlockingDirectory) o;

    if(mBlockingFS.equals(that.mBlockingFS) == false)
    {
      return false;
    }
    return mAbsolutePath.equals(that.mAbsolutePath);
  }

  /**
   * Combines the same two fields that equals compares, so equal directories hash the same.
   */
  @Override
  public int hashCode() {
    int result = mBlockingFS.hashCode();
    result = 31 * result + mAbsolutePath.hashCode();
    return result;
  }

  /**
   * FileUtils.sizeOfDirectory adds up the lengths of files recursively under the real path.
   */
  @Override
  public Future<Long,VfsError> size()
  {
    return new VfsPromise<Long>().setSuccess(FileUtils.sizeOfDirectory(new File(getPath().toString())));
  }
}
