/*
 * Represents one object in an S3-backed virtual filesystem, addressed by a key derived from its
 * absolute path. Query and mutation calls (exists, size, create, remove, rename) build a promise
 * and queue a Runnable on the filesystem's activity manager, then return at once. That Runnable
 * calls the shared client and settles the promise, turning any exception into a failure through
 * the filesystem's wrapException. Opening a stream runs on the caller's thread, and
 * openReaderStream and copy block on an existence check first. Readers and writers opened here
 * pass through the current stream wrapper, which setStreamWrapper replaces.
 */
package com.jalretia.lib.vfs.s3;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.StorageClass;
import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.OutputStreamFileWriterWrapper;
import com.jalretia.lib.vfs.StreamWrapper;
import com.jalretia.lib.vfs.StubStreamWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;

import java.io.ByteArrayInputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public class S3File implements File {
  private final S3FS mS3FS;
  private final AbsolutePath mPath;
  /**
   * Applied to every reader and writer opened afterwards; starts as a stub and is replaced through
   * setStreamWrapper.
   */
  private StreamWrapper mStreamWrapper;

  public S3File(S3FS s3FS, @NotNull AbsolutePath path) {
    mS3FS = s3FS;
    mPath = path;
    mStreamWrapper = new StubStreamWrapper();
  }

  @Override
  public String getName() {
    return mPath.getName();
  }

  @Override
  public AbsolutePath getPath() {
    return mPath;
  }

  @Override
  public Directory getParent() {
    // A new directory object is built on each call, sharing this file's filesystem.
    return new S3Directory(mS3FS, getPath().getParent());
  }

  @Override
  public boolean equals(Object o) {
    if(this == o) {
      return true;
    }
    if(o == null || getClass() != o.getClass()) {
      return false;
    }

    S3File s3File = (S3File) o;

    return getFileKey().equals(s3File.getFileKey())
           && mS3FS.equals(s3File.mS3FS);
  }

  @Override
  public int hashCode() {
    int result = mS3FS.hashCode();
    result = 31 * result + getFileKey().hashCode();
    return result;
  }

  @Override
  public Future<Boolean, VfsError> exists() {
    final Promise<Boolean, VfsError> promise = new VfsPromise<>();
    // The check runs later on the activity manager; the returned promise settles when the client
    // answers, and any exception becomes a failure through wrapException rather than being thrown
    // to the caller.
    mS3FS.getActivityManager().addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          ZELog.powerstore.debug("Check file " + getFileKey() + " exists.");
          promise.setSuccess(mS3FS.getClient().checkExists(getFileKey()));
        } catch(Exception e) {
          promise.setFailure(mS3FS.wrapException(e));
        }
      }
    });
    return promise;
  }

  @Override
  public Future<Boolean, VfsError> isReadable() {
    final Promise<Boolean, VfsError> promise = new VfsPromise<>();
    mS3FS.getActivityManager().addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          ZELog.powerstore.debug("Check file " + getFileKey() + " readable.");
          // The answer is whether the filesystem root exists, read by blocking on its future
          // inside this activity; the file's own key appears only in the log line.
          promise.setSuccess(mS3FS.getRoot().exists().syncAndGet());
        } catch(VfsError vfsError) {
          // A VfsError from the root check is passed on unchanged; other exceptions are wrapped
          // first.
          promise.setFailure(vfsError);
        } catch(Exception e) {
          promise.setFailure(mS3FS.wrapException(e));
        }
      }
    });
    return promise;
  }

  @Override
  public Future<Boolean, VfsError> isWriteable() {
    final Promise<Boolean, VfsError> promise = new VfsPromise<>();
    mS3FS.getActivityManager().addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          ZELog.powerstore.debug("Check file " + getFileKey() + " writable.");
          // Same root-existence check as isReadable, with the same error handling.
          promise.setSuccess(mS3FS.getRoot().exists().syncAndGet());
        } catch(VfsError vfsError) {
          promise.setFailure(vfsError);
        } catch(Exception e) {
          promise.setFailure(mS3FS.wrapException(e));
        }
      }
    });
    return promise;
  }

  @Override
  public FileStreamWriter openWriterStream() throws VfsError {
    // No S3 request happens here; the writer buffers data and decides later between a single
    // upload and a multipart upload.
    return mStreamWrapper.wrap(new S3StreamWriter(mS3FS, getFileKey()));
  }

  @Override
  public FileStreamReader openReaderStream() throws VfsError {
    // Blocks until the queued existence check finishes, so a missing object fails at once with
    // FileDoesNotExist instead of as a client error on the first read.
    if(!exists().syncAndGet()) {
      throw new FileDoesNotExist(mPath);
    }
    try {
      return mStreamWrapper.wrap(new S3StreamReader(mS3FS, getFileKey()));
    } catch(AmazonS3Exception e) {
      throw mS3FS.wrapException(e);
    }
  }

  @Override
  public Future<byte[], VfsError> readAll() {
    return VfsUtils.readAll(this);
  }

  @Override
  public Future<Long, VfsError> size() {
    final Promise<Long, VfsError> promise = new VfsPromise<>();
    mS3FS.getActivityManager().addActivity(new Runnable() {
      @Override
      public void run() {
        S3Object object = null;
        try {
          // The length comes from the fetched object's metadata; the finally block closes the
          // object even when get throws and the variable is still null.
          object = mS3FS.getClient().get(getFileKey());
          promise.setSuccess(object.getObjectMetadata().getContentLength());
        } catch(Exception e) {
          promise.setFailure(mS3FS.wrapException(e));
        } finally {
          IOUtils.closeQuietly(object);
        }
      }
    });
    return promise;
  }

  @Override
  public Future<File, VfsError> create() {
    final Promise<File, VfsError> promise = new VfsPromise<>();
    final File thisFile = this;
    mS3FS.getActivityManager().addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          ZELog.powerstore.debug("Create empty file " + getFileKey() + ".");
          final ObjectMetadata objectMetadata = new ObjectMetadata();
          // An empty object is uploaded with length 0 and standard storage, and the promise
          // resolves to this same File.
          objectMetadata.setContentLength(0);
          mS3FS.getClient()
            .upload(getFileKey(), new ByteArrayInputStream(new byte[0]), objectMetadata,
              StorageClass.Standard);
          promise.setSuccess(thisFile);
        } catch(Exception e) {
          promise.setFailure(mS3FS.wrapException(e));
        }
      }
    });
    return promise;
  }

  @Override
  public Future<Void, VfsError> remove() {
    final Promise<Void, VfsError> promise = new VfsPromise<>();
    mS3FS.getActivityManager().addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          ZELog.powerstore.debug("Delete file " + getFileKey() + ".");
          mS3FS.getClient().delete(getFileKey());
          promise.setSuccess(null);
        } catch(Exception e) {
          promise.setFailure(mS3FS.wrapException(e));
        }
      }
    });
    return promise;
  }

  @Override
  public Future<WriteInfo, VfsError> copy(File destination) {
    Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
    try {
      // The parent check blocks the calling thread; only when the parent exists is the copy
      // delegated, otherwise a failed future names the parent path.
      if(destination.getParent().exists().syncAndGet()) {
        return VfsUtils.copy(this, destination);
      }
      return promise.setFailure(new FileDoesNotExist(destination.getParent().getPath()));
    } catch(VfsError vfsError) {
      // A VfsError from the blocking check is returned as a failed future, so callers always get a
      // future back.
      return promise.setFailure(vfsError);
    }
  }

  @Override
  public Future<Void, VfsError> rename(String name) {
    final Promise<Void, VfsError> promise = new VfsPromise<>();
    mS3FS.getActivityManager().addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          // The new key is that of the sibling path with the given name; this instance keeps its
          // old path and key after the move.
          mS3FS.getClient().move(getFileKey(), getFileKey(mPath.getParent().addChild(name)));
          promise.setSuccess(null);
        } catch(Exception e) {
          promise.setFailure(mS3FS.wrapException(e));
        }
      }
    });
    return promise;
  }

  @Override
  public OutputStreamFileWriterWrapper openOutputStreamWrapper() throws VfsError {
    return new OutputStreamFileWriterWrapper(openWriterStream());
  }

  @Override
  public OutputStreamFileWriterWrapper openOutputStreamWrapper(long filePosition) throws VfsError {
    // Writers here cannot position, so opening at an offset is rejected.
    throw new UnsupportedOperationException();
  }

  @Override
  public InputStreamFileReaderWrapper openInputStreamWrapper() throws VfsError {
    return new InputStreamFileReaderWrapper(openReaderStream());
  }

  @Override
  public File setStreamWrapper(StreamWrapper streamWrapper) {
    mStreamWrapper = streamWrapper;
    // Returns this so the call can be chained before opening a stream.
    return this;
  }

  public String getBucketName() {
    return mS3FS.getBucketName();
  }

  public String getFileKey() {
    return getFileKey(mPath);
  }

  public static String getFileKey(AbsolutePath path) {
    // The key is the relative form of the absolute path as a string; the static form lets rename
    // compute the key of a path other than this file's.
    return path.toRelative().toString();
  }
}
