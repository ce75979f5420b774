/*
 * Reads a local file through an AsynchronousFileChannel and keeps its own position, which each
 * completed read advances by the bytes read. read sets up the Netty buffer so its NIO view covers
 * the requested length. The completion handler then sets the writer index to the bytes actually
 * read, where 0 means end of file. seek only moves the stored position, which the next read uses.
 */
package com.jalretia.lib.vfs.asyncfs;

import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.IoStats;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

import io.netty.buffer.ByteBuf;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class AsyncFileStreamReader implements FileStreamReader {
  private AsynchronousFileChannel mChannel;
  private long mPosition;

  /**
   * Any IOException while opening, including a missing file, becomes an unchecked
   * RuntimeException, so callers check existence first.
   */
  public AsyncFileStreamReader(File file) {
    try {
      Path path = Paths.get(file.getPath().toString());
      mChannel =
          AsynchronousFileChannel.open(
              path,
              StandardOpenOption.READ);
      mPosition = 0l;
    } catch(FileNotFoundException e) {
      throw new RuntimeException("The file " + file.getPath().toString()
          + " does not exists.", e);
    } catch (IOException e) {
      throw new RuntimeException("The file " + file.getPath().toString()
          + " does not exists.", e);
    }
  }

  @Override
  public Future<Void, VfsError> read(final ByteBuf buffer) {
    return read(buffer, buffer.capacity());
  }

  /**
   * The length must be between 0 and the buffer capacity; otherwise the promise fails at once and
   * no read is issued.
   */
  @Override
  public Future<Void, VfsError> read(final ByteBuf buffer, final long length) {
    Promise<Void, VfsError> promise = new VfsPromise<>();
    if(length < 0l) {
      promise.setFailure(new RuntimeException("Invalid negative length read."));
      return promise;
    } else if(length > buffer.capacity()) {
      promise.setFailure(new RuntimeException("Length too big for buffer size."));
      return promise;
    }
    // Reader index 0 and writer index length make nioBuffer() span exactly length bytes, which
    // bounds the channel read.
    buffer.setIndex(0, (int) length);
    mChannel.read(
        buffer.nioBuffer(),
        mPosition,
        new ZxPair<Promise, ByteBuf>(promise, buffer),
        new CompletionHandler<Integer, ZxPair<Promise, ByteBuf>>() {
          @Override
          public void completed(Integer result, ZxPair<Promise, ByteBuf> pair) {
            // End of file returns -1, which becomes 0 so the buffer shows nothing readable. For
            // example, a 4096-byte request with 1000 bytes left gives writer index 1000 and
            // advances the position by 1000.
            int pos = result.intValue() == -1 ?
                0 :
                result.intValue();
            mPosition += pos;
            pair.second().writerIndex(pos);
            pair.second().resetReaderIndex();
            pair.first().setSuccess(null);
          }

          @Override
          public void failed(Throwable exc, ZxPair<Promise, ByteBuf> pair) {
            // Emptying the buffer on failure makes callers that loop on the writer index stop.
            pair.second().writerIndex(0);
            pair.second().resetReaderIndex();
            pair.first().setFailure(exc);
          }
        }
    );
    return promise;
  }

  @Override
  public long size() {
    try {
      return mChannel.size();
    } catch (IOException e) {
      // An IOException reports size 0.
      return 0;
    }
  }

  @Override
  public void seek(long offset) {
    mPosition = offset;
  }

  @Override
  public long getCurrentSeek() {
    return mPosition;
  }

  @Override
  public Future<IoStats, VfsError> close() {
    Promise<IoStats, VfsError> promise = new VfsPromise();
    try {
      mChannel.close();
      promise.setSuccess(new IoStats(0l));
    } catch (IOException e) {
      promise.setFailure(e);
    }
    return promise;
  }

}
