/*
 * Writes Netty buffers to a local file through a FileChannel taken from a read-write
 * RandomAccessFile, so both share one file position. The constructor opens or creates the file.
 * write, seek and truncate then move that shared position, and close shuts both handles. Each call
 * finishes before returning and hands back a completed VfsPromise.
 */
package com.jalretia.lib.vfs.niofs;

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
import java.nio.channels.FileChannel;

public class NioFileStreamWriter implements FileStreamWriter {
  private RandomAccessFile mRandomAccessFile;
  private java.io.File mRealFile;
  private FileChannel mChannel;

  public NioFileStreamWriter(File file) throws VfsError {
    try {
      mRealFile = new java.io.File(file.getPath().toString());
      mRandomAccessFile = new RandomAccessFile(mRealFile, "rw");
      mChannel = mRandomAccessFile.getChannel();
    } catch (FileNotFoundException e) {
      // Permission problems are only recognizable by the exception message
      if (e.getMessage() != null && e.getMessage().contains("denied")) {
        // A "denied" message on the open failure marks a permission error; any other failure,
        // including a missing parent directory, is reported as a missing file.
        throw new MissingReadPermissions(file.getPath());
      }
      throw new FileDoesNotExist(file.getPath());
    }
  }

  @Override
  public Future<WriteInfo, VfsError> write(ByteBuf buffer) {
    Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
    try {
      // Rewinding to the marked reader index (zero unless marked) writes the buffer's readable
      // region from its start on every call, whatever was consumed before.
      buffer.resetReaderIndex();

      // WriteInfo carries the count the channel accepted in this one call; the NIO view leaves the
      // buffer's reader index unchanged.
      final int write = mChannel.write(buffer.nioBuffer());
      promise.setSuccess(new WriteInfoImpl(write));
    } catch (IOException e) {
      promise.setFailure(new VfsError(e));
    }
    return promise;
  }

  @Override
  public Future<Null, VfsError> truncate(final long length) {
    try {
      // After the seek the position equals length; setLength clamps only positions past the end,
      // so the next write starts at the new end whether the file grew or shrank.
      mRandomAccessFile.seek(length);
      mRandomAccessFile.setLength(length);
    } catch (IOException e) {
      return new VfsPromise<Null>().setFailure(e);
    }
    return new VfsPromise<Null>().setSuccess(null);
  }
  
  @Override
  public Future<Null, VfsError> seek(long offset) {
    final Promise<Null, VfsError> promise = new VfsPromise<>();

    try {
      mChannel.position(offset);
    } catch (IOException e) {
      return promise.setFailure(new VfsError(e));
    }
    return promise.setSuccess(null);
  }

  @Override
  public Future<IoStats, VfsError> close() {
    Promise<IoStats, VfsError> promise = new VfsPromise<>();

    try {
      mChannel.close();
      mRandomAccessFile.close();
      // No byte total is kept, so a successful close reports 0.
      promise.setSuccess(new IoStats(0));
    } catch (IOException e) {
      promise.setFailure(e);
    }
    return promise;
  }
}
