/*
 * Wraps a File so that readAll, size, create, remove, copy and rename bump their counters in a
 * shared FsStatistics before delegating. Opened streams are wrapped so their writes, truncates and
 * reads are counted. Parents and created files are wrapped again with the same statistics object.
 * The stream-wrapper helpers go through this class's own open methods, so streams opened that way
 * are counted as well.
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
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.OutputStreamFileWriterWrapper;
import com.jalretia.lib.vfs.StreamWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

public class StatFile implements File {

  private final File mFile;
  /**
   * Shared with every wrapper and stream that this file creates.
   */
  private FsStatistics mFsStatistics;

  public StatFile(File file, FsStatistics fsStatistics) {
    this.mFile = file;
    this.mFsStatistics = fsStatistics;
  }

  @Override
  public String getName() {
    return mFile.getName();
  }

  @Override
  public AbsolutePath getPath() {
    return mFile.getPath();
  }

  @Override
  public Directory getParent() {
    return new StatDirectory(mFile.getParent(), mFsStatistics);
  }

  @Override
  public Future<Boolean, VfsError> exists() {
    // exists and the permission checks are relayed through a fresh promise but are not counted.
    final Promise<Boolean, VfsError> promise = new VfsPromise<Boolean>();
    mFile.exists().addListener(new SimpleFutureListener(promise));
    return promise;
  }

  @Override
  public Future<Boolean, VfsError> isReadable() {
    final Promise<Boolean, VfsError> promise = new VfsPromise<Boolean>();
    mFile.isReadable().addListener(new SimpleFutureListener(promise));
    return promise;
  }

  @Override
  public Future<Boolean, VfsError> isWriteable() {
    final Promise<Boolean, VfsError> promise = new VfsPromise<Boolean>();
    mFile.isWriteable().addListener(new SimpleFutureListener(promise));
    return promise;
  }

  @Override
  public FileStreamWriter openWriterStream() throws VfsError {
    // Opening the stream is not counted, but its write and truncate calls are.
    return new StatFileStreamWriter(mFile.openWriterStream(), mFsStatistics);
  }

  @Override
  public FileStreamReader openReaderStream() throws VfsError {
    return new StatFileStremReader(mFile.openReaderStream(), mFsStatistics);
  }

  @Override
  public Future<byte[], VfsError> readAll() {
    mFsStatistics.incrementReadAllFileCall();
    // Returns the inner future itself. The count is taken even if the read fails.
    return mFile.readAll();
  }

  @Override
  public Future<Long, VfsError> size() {
    mFsStatistics.incrementFileSizeCall();
    return mFile.size();
  }

  @Override
  public Future<File, VfsError> create() {
    final Promise<File, VfsError> promise = new VfsPromise<File>();
    mFsStatistics.incrementCreateFileCall();
    mFile.create().addListener(new FutureListener<File, VfsError>() {
      @Override
      public void operationComplete(Future<File, VfsError> future) throws Exception {
        if (future.isSuccess()) {
          // The created file is wrapped again so that later calls on it are counted.
          promise.setSuccess(new StatFile(future.get(), mFsStatistics));
        }
        else {
          promise.setFailure(future.cause());
        }
      }
    });
    return promise;
  }

  @Override
  public Future<Void, VfsError> remove() {
    final Promise<Void, VfsError> promise = new VfsPromise<Void>();
    mFsStatistics.incrementRemoveFileCall();
    mFile.remove().addListener(new SimpleFutureListener(promise));
    return promise;
  }

  @Override
  public Future<WriteInfo, VfsError> copy(File destination) {
    mFsStatistics.incrementCopyFileCall();
    // The destination is passed on as given; only this source's copy counter moves.
    return mFile.copy(destination);
  }

  @Override
  public Future<Void, VfsError> rename(String name) {
    mFsStatistics.incrementRenameFileCall();
    return mFile.rename(name);
  }

  @Override
  public OutputStreamFileWriterWrapper openOutputStreamWrapper() throws VfsError {
    // Calls this.openWriterStream, so the wrapped stream counts writes.
    return new OutputStreamFileWriterWrapper(openWriterStream());
  }

  @Override
  public OutputStreamFileWriterWrapper openOutputStreamWrapper(long filePosition) throws VfsError {
    FileStreamWriter stream = openWriterStream();
    // Asks for a seek to filePosition and calls syncAndGet on its future before the wrapper is
    // built.
    stream.seek(filePosition).syncAndGet();
    return new OutputStreamFileWriterWrapper(stream);
  }

  @Override
  public InputStreamFileReaderWrapper openInputStreamWrapper() throws VfsError {
    return new InputStreamFileReaderWrapper(openReaderStream());
  }

  @Override
  public File setStreamWrapper(StreamWrapper streamWrapper) {
    // Sets the wrapper on the inner file but returns this, so chained calls stay on the counting
    // wrapper.
    mFile.setStreamWrapper(streamWrapper);
    return this;
  }

  /**
   * Equal only when the inner files are equal and both wrappers share the same FsStatistics
   * instance.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    StatFile statFile = (StatFile) o;

    if (!mFile.equals(statFile.mFile)) {
      return false;
    }
    if (!mFsStatistics.equals(statFile.mFsStatistics)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = mFile.hashCode();
    result = 31 * result + mFsStatistics.hashCode();
    return result;
  }
}
