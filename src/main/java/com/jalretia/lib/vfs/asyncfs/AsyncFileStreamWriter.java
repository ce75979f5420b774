/*
 * Writes a local file through two handles on one path: an AsynchronousFileChannel for data and a
 * RandomAccessFile for truncation and seeking. Each write goes to an explicit position held here
 * and advanced by every completed write, so seek and truncate steer the next write by updating it.
 * close shuts both handles.
 */
package com.jalretia.lib.vfs.asyncfs;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.backup.v2.WriteInfoImpl;
import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.IoStats;
import com.jalretia.lib.vfs.MissingReadPermissions;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

import io.netty.buffer.ByteBuf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class AsyncFileStreamWriter implements FileStreamWriter {
  private RandomAccessFile mRandomAccessFile;
  private File mRealFile;
  private AsynchronousFileChannel mChannel;
  private long mPosition;

  public AsyncFileStreamWriter(com.jalretia.lib.vfs.File file) throws VfsError {
    try{
      mRealFile = new File(file.getPath().toString());
      // Mode "rw" creates the file when it is missing, so the channel, opened with WRITE alone,
      // finds it present.
      mRandomAccessFile = new RandomAccessFile(mRealFile, "rw");
      Path path = Paths.get(mRealFile.getPath());
      mChannel = AsynchronousFileChannel.open(
          path,
          StandardOpenOption.WRITE
      );
      mPosition = 0l;
    } catch(FileNotFoundException e) {
      // A missing-file exception whose message mentions "denied" becomes MissingReadPermissions;
      // any other becomes FileDoesNotExist.
      if(e.getMessage() != null && e.getMessage().contains("denied")) {
        throw new MissingReadPermissions(file.getPath());
      }
      throw new FileDoesNotExist(file.getPath());
    } catch(IOException e) {
      throw new VfsError(e);
    }
  }

  @Override
  public Future<WriteInfo, VfsError> write(ByteBuf buffer) {
    final Promise<WriteInfo, VfsError> promise = new VfsPromise();
    // nioBuffer() spans the readable bytes, from the reader index to the writer index, and the
    // reader index is reset after completion so the buffer can be reused.
    mChannel.write(
        buffer.nioBuffer(),
        mPosition,
        new ZxPair<>(promise, buffer),
        new CompletionHandler<Integer, ZxPair>() {
          @Override
          public void completed(Integer result, ZxPair pair) {
            // The position and the returned WriteInfo both use the count the channel reports,
            // which can be smaller than the buffer's readable bytes.
            mPosition += result.intValue();
            ((ByteBuf) pair.second()).resetReaderIndex();
            ((Promise) pair.first()).setSuccess(new WriteInfoImpl(result.intValue()));
          }

          @Override
          public void failed(Throwable exc, ZxPair pair) {
            ((Promise) pair.first()).setFailure(exc);
          }
        }
    );
    return promise;
  }

  @Override
  public Future<Null, VfsError> truncate(long length) {
    try {
      // The write position moves to the new end, e.g. truncate(10) makes the next write start at
      // byte 10.
      mRandomAccessFile.setLength(length);
      seek(length);
    } catch (IOException e) {
      return new VfsPromise<Null>().setFailure(e);
    }
    return new VfsPromise().setSuccess(null);
  }

  @Override
  public Future<Null, VfsError> seek(long offset) {
    Promise<Null, VfsError> promise = new VfsPromise<>();
    try {
      mRandomAccessFile.seek(offset);
      // Channel writes use only the stored position; the RandomAccessFile pointer is moved as
      // well, but writes do not read it.
      mPosition = offset;
    } catch (IOException e) {
      return promise.setFailure(new VfsError(e));
    }
    return promise.setSuccess(null);
  }

  @Override
  public Future<IoStats, VfsError> close() {
    Promise<IoStats, VfsError> promise = new VfsPromise();
    try {
      mChannel.close();
      mRandomAccessFile.close();
      // Reports size 0, which is why the stream copy falls back to the summed write lengths.
      promise.setSuccess(new IoStats(0l));
    } catch (IOException e) {
      promise.setFailure(e);
    }
    return promise;
  }
}
