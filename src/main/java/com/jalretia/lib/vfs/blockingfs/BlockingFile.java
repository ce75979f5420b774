/*
 * Gives a file in the virtual filesystem, backed by a java.io.File at the parent's path plus the
 * name. Existence, permission and size queries read the disk right away and return completed
 * futures. create() and remove() act from a listener on the result of exists(). Readers and
 * writers are opened with BlockingFileStreamReader and BlockingFileStreamWriter and passed through
 * the current StreamWrapper, which starts as a StubStreamWrapper.
 */
package com.jalretia.lib.vfs.blockingfs;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Future;
import com.jalretia.lib.FutureListener;
import com.jalretia.lib.Promise;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.DirectoryDoesNotExist;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.MissingReadPermissions;
import com.jalretia.lib.vfs.MissingWritePermissions;
import com.jalretia.lib.vfs.OutputStreamFileWriterWrapper;
import com.jalretia.lib.vfs.StreamWrapper;
import com.jalretia.lib.vfs.StubStreamWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.ZxVFS;

import java.io.IOException;

class BlockingFile implements File
{
  private final ZxVFS mVfs;
  private final Directory mParent;
  private final String mName;
  private final java.io.File mFile;
  /**
   * Can be changed by setStreamWrapper; the change applies only to streams opened after it.
   */
  private StreamWrapper mStreamWrapper;

  public BlockingFile(ZxVFS vfs, Directory parent, String name)
  {
    mVfs = vfs;
    mParent = parent;
    mName = name;
    // The disk File is fixed when the object is built, while getPath() rebuilds the path from the
    // parent on each call.
    mFile = new java.io.File(getPath().toString());
    mStreamWrapper = new StubStreamWrapper();
  }

  public Future<byte[],VfsError> readAll()
  {
    return VfsUtils.readAll(this);
  }

  @Override
  public Future<Boolean, VfsError> isReadable()
  {
    return new VfsPromise<Boolean>().setSuccess(mFile.canRead());
  }

  @Override
  public Future<Boolean, VfsError> isWriteable()
  {
    return new VfsPromise<Boolean>().setSuccess(mFile.canWrite());
  }

  @Override
  public FileStreamWriter openWriterStream() throws VfsError
  {
    // Creates the file first so the writer has something to open; a failure such as a missing
    // parent directory comes out of syncAndGet as a VfsError.
    create().syncAndGet();
    return mStreamWrapper.wrap(new BlockingFileStreamWriter(this));
  }

  @Override
  public FileStreamReader openReaderStream() throws VfsError
  {
    // Existence is checked before readability so that a missing file is reported as
    // FileDoesNotExist and not as a permission problem.
    if(!exists().syncAndGet())
    {
      throw new FileDoesNotExist(getPath());
    }
    if(!isReadable().syncAndGet())
    {
      throw new MissingReadPermissions(getPath());
    }
    return mStreamWrapper.wrap(new BlockingFileStreamReader(this));
  }

  @Override
  public Future<Long, VfsError> size()
  {
    // A missing file fails with FileDoesNotExist, where File.length alone would silently give 0.
    if(!mFile.exists())
    {
      return new VfsPromise<Long>().setFailure(new FileDoesNotExist(getPath()));
    }
    java.io.File file = new java.io.File(getPath().toString());
    return new VfsPromise<Long>().setSuccess(file.length());
  }

  @Override
  public String getName()
  {
    return mName;
  }

  @Override
  public AbsolutePath getPath()
  {
    return mParent.getPath().addChild(mName);
  }

  /**
   * An existing file counts as success and is left untouched. Otherwise it fails on a missing
   * parent directory, on createNewFile returning false, or if the new file cannot be written.
   */
  @Override
  public Future<File,VfsError> create()
  {
    final Promise<File,VfsError> promise = new VfsPromise<>();
    final File thisFile = this;
    exists().addListener(new FutureListener<Boolean, VfsError>()
    {
        @Override
      public void operationComplete(Future<Boolean, VfsError> future) throws Exception
      {
        if(future.isSuccess() == false)
        {
          promise.setFailure(future.cause());
        }
        else if(future.get() == true)
        {
          promise.setSuccess(thisFile);
        }
        else
        {
          try
          {
            if(!mFile.getParentFile().exists())
            {
              promise.setFailure(new DirectoryDoesNotExist(getPath().getParent()));
            }
            else if(mFile.createNewFile() == false)
            {
              promise.setFailure(new VfsError(new IOException("Cannot create " + getPath())));
            }
            else if(!mFile.canWrite())
            {
              promise.setFailure(new MissingWritePermissions(getPath()));
            }
            else
            {
              promise.setSuccess(thisFile);
            }
          }
          catch (IOException e)
          {
            promise.setFailure(new VfsError(e));
          }
        }
      }
    }
                         );
    return promise;
  }

  /**
   * A file that is already missing counts as success; only a failed delete of an existing file is
   * a failure.
   */
  @Override
  public Future<Void,VfsError> remove()
  {
    final Promise<Void,VfsError> promise = new VfsPromise<>();
    exists().addListener(new FutureListener<Boolean, VfsError>()
    {
        @Override
      public void operationComplete(Future<Boolean, VfsError> existsFuture) throws Exception
      {
        if(existsFuture.isSuccess() == false)
        {
          promise.setFailure(existsFuture.cause());
        }
        else if(existsFuture.get() == true)
        {
          if(!mFile.delete())
          {
            promise.setFailure(new IOException("Cannot remove the file " + getPath().toString()));
          }
          else
          {
            promise.setSuccess(null);
          }
        }
        else
        {
          promise.setSuccess(null);
        }
      }
    }
                         );
    return promise;
  }

  @Override
  public Future<WriteInfo, VfsError> copy(File destination)
  {
    return VfsUtils.copy(this, destination);
  }

  @Override
  public Future<Void,VfsError> rename(final String name)
  {
    // The new name is placed in the same parent directory, so rename cannot move the file to
    // another directory.
    java.io.File newFile = new java.io.File(getParent().getPath().addChild(name).toString());
    Promise<Void, VfsError> promise = new VfsPromise<>();
    if(!mFile.renameTo(newFile))
    {
      return promise.setFailure(
          new IOException("Cannot rename " + mFile.getAbsolutePath() + " to " + newFile.getAbsolutePath())
      );
    }
    return promise.setSuccess(null);
  }

  @Override
  public OutputStreamFileWriterWrapper openOutputStreamWrapper() throws VfsError
  {
    return new OutputStreamFileWriterWrapper(openWriterStream());
  }

  @Override
  public OutputStreamFileWriterWrapper openOutputStreamWrapper(long filePosition) throws VfsError
  {
    // Opening the writer creates the file, and the seek happens before wrapping, so the first
    // write lands at filePosition.
    FileStreamWriter stream = openWriterStream();
    stream.seek(filePosition).syncAndGet();
    return new OutputStreamFileWriterWrapper(stream);
  }

  @Override
  public InputStreamFileReaderWrapper openInputStreamWrapper() throws VfsError
  {
    return new InputStreamFileReaderWrapper(openReaderStream());
  }

  @Override
  public File setStreamWrapper(StreamWrapper streamWrapper)
  {
    mStreamWrapper = streamWrapper;
    return this;
  }

  @Override
  public Future<Boolean,VfsError> exists()
  {
    return new VfsPromise<Boolean>().setSuccess(mFile.exists());
  }

  @Override
  public Directory getParent()
  {
    return mParent;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    BlockingFile that = (BlockingFile) o;

    // Equality depends only on the disk File's path, not on the parent object or the stream
    // wrapper.
    if(!mFile.equals(that.mFile))
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    return mFile.hashCode();
  }
}
