/*
 * Writes bytes to a local file through a RandomAccessFile opened in read-write mode, wrapping each
 * result in an already-completed VfsPromise. The constructor opens the file and turns open
 * failures into VFS errors. write, seek and truncate then share that file's single pointer, and
 * close releases the handle and reports the byte total tallied by write. Every operation runs
 * synchronously on the calling thread.
 */
package com.jalretia.lib.vfs.blockingfs;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.backup.v2.WriteInfoImpl;
import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.IoStats;
import com.jalretia.lib.vfs.MissingReadPermissions;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

import io.netty.buffer.ByteBuf;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

class BlockingFileStreamWriter implements FileStreamWriter {
  /**
   * Running total of bytes handed to write since construction; seek and truncate leave it alone,
   * so it can differ from the file's length on disk.
   */
  private long mSize;
  private RandomAccessFile mRandomAccessFile;
  private java.io.File mRealFile;

  public BlockingFileStreamWriter(File file) throws VfsError {
    try {
      mRealFile = new java.io.File(file.getPath().toString());
      mRandomAccessFile = new RandomAccessFile(mRealFile, "rw");
    } catch (FileNotFoundException e) {
      // Permission problems are only recognizable by the exception message
      if (e.getMessage() != null && e.getMessage().contains("denied")) {
        // An open failure whose message contains "denied" is reported as a permission error; any
        // other open failure, including a missing parent directory, becomes FileDoesNotExist.
        throw new MissingReadPermissions(file.getPath());
      }
      throw new FileDoesNotExist(file.getPath());
    }

    mSize = 0;
  }

  @Override
  public Future<WriteInfo, VfsError> write(ByteBuf buffer) {
    // Needs a heap buffer with a backing array; bytes are copied from the buffer's array offset.
    byte[] bytes = buffer.array();

    Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
    try {
      // Rewinds to the marked reader index (zero unless marked), so the buffer is written from
      // there even if it was already consumed; e.g. a 10-byte buffer read up to index 4 still
      // writes all 10 bytes.
      buffer.resetReaderIndex();
      int read = buffer.readableBytes();
      // The total is added before the write call, so it already includes these bytes if the write
      // then throws.
      mSize += read;
      mRandomAccessFile.write(bytes, buffer.arrayOffset() + buffer.readerIndex(), buffer.readableBytes());
      promise.setSuccess(new WriteInfoImpl(read));
    } catch (IOException e) {
      promise.setFailure(new VfsError(e));
    }
    return promise;
  }

  @Override
  public Future<Null, VfsError> truncate(long length) {
    try {
      // setLength clamps the pointer only when it lies past the new end; the seek afterwards puts
      // it at length in every case, so the next write lands at the new end even when the pointer
      // was earlier.
      mRandomAccessFile.setLength(length);
      mRandomAccessFile.seek(length);
    } catch (IOException e) {
      return new VfsPromise<Null>().setFailure(e);
    }
    return new VfsPromise<Null>().setSuccess(null);
  }

  @Override
  public Future<Null, VfsError> seek(long offset) {
    final Promise<Null, VfsError> promise = new VfsPromise<>();
    try {
      mRandomAccessFile.seek(offset);
    } catch (IOException e) {
      return promise.setFailure(new VfsError(e));
    }
    return promise.setSuccess(null);
  }

  @Override
  public Future<IoStats, VfsError> close() {
    Promise<IoStats, VfsError> promise = new VfsPromise<>();
    try {
      mRandomAccessFile.close();
      // The reported size is the write tally, not the file's length.
      promise.setSuccess(new IoStats(mSize));
    } catch (IOException e) {
      promise.setFailure(e);
    }
    return promise;
  }
}
