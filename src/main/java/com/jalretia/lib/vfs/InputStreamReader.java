/*
 * Exposes a blocking InputStream as an asynchronous FileStreamReader. Each read is queued on the
 * ActivityManager as a runnable that fills the caller's buffer and completes a promise. One lock
 * serializes those reads with seeks and position queries, while mIndex tracks the bytes consumed.
 * Seeking forward skips ahead, and seeking backward resets the stream.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.activities.ActivityManager;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class InputStreamReader implements FileStreamReader {

  private final ActivityManager mActivityManager;
  private final InputStream mInputStream;
  private final Lock mLock;
  /**
   * Counts bytes consumed since the start or since the last reset.
   */
  private long mIndex;

  public InputStreamReader(ActivityManager activityManager, InputStream inputStream) {
    mActivityManager = activityManager;
    mInputStream = inputStream;
    mIndex = 0;
    mLock = new ReentrantLock();
  }

  @Override
  public Future<Void, VfsError> read(final ByteBuf buffer) {
    return read(buffer, buffer.capacity());
  }

  @Override
  public Future<Void, VfsError> read(final ByteBuf buffer, long length) {
    // Clearing first means the buffer holds only the bytes from this read.
    buffer.clear();
    Promise<Void, VfsError> promise = new VfsPromise<>();
    // The length must fit in an int because the runnable passes it to ByteBuf.writeBytes.
    if (length <= Integer.MAX_VALUE) {
      mActivityManager.addActivity(new ASyncReader(promise, mInputStream, buffer, (int) length));
    } else {
      return promise.setFailure(new RuntimeException());
    }
    return promise;
  }

  @Override
  public long size() {
    try {
      // available() counts only the bytes readable without blocking, so this is an estimate; it is
      // -1 when the stream fails.
      return mInputStream.available();
    } catch (IOException e) {
      return -1;
    }
  }

  @Override
  public void seek(long offset) throws VfsError {
    mLock.lock();
    try {
      // mIndex is set to 0 after reset(), so the stream's mark is taken as position 0. For
      // example, going from 10 to 4 resets the stream and then skips 4 bytes.
      if (mIndex > offset) {
        mInputStream.reset();
        mIndex = 0;
      }
      while (mIndex < offset) {
        long skipped = mInputStream.skip(offset - mIndex);
        // skip may return 0 before the end, so a single read tells a stall from end of data; at
        // the end the loop stops with mIndex short of offset.
        if (skipped <= 0) {
          if (mInputStream.read() < 0) {
            break;
          }
          skipped = 1;
        }
        mIndex += skipped;
      }
    } catch (IOException e) {
      throw new VfsError(e);
    } finally {
      mLock.unlock();
    }
  }

  @Override
  public long getCurrentSeek() {
    mLock.lock();
    try {
      return mIndex;
    } finally {
      mLock.unlock();
    }
  }

  @Override
  public Future<IoStats, VfsError> close() {
    Promise<IoStats, VfsError> future = new VfsPromise<>();
    try {
      mInputStream.close();
    } catch (IOException e) {
      return future.setFailure(e);
    }
    // Closing reports a size of 0.
    return future.setSuccess(new IoStats(0));
  }

  private class ASyncReader implements Runnable {

    private final Promise<Void, VfsError> mPromise;
    private final InputStream mInputStream;
    private final ByteBuf mBuffer;
    private final int mLength;

    ASyncReader(
      Promise<Void, VfsError> promise, InputStream inputStream, ByteBuf buffer, int length
    ) {
      mPromise = promise;
      mInputStream = inputStream;
      mBuffer = buffer;
      mLength = length;
    }

    @Override
    public void run() {
      mLock.lock();
      try {
        // Netty's writeBytes returns -1 at end of stream, so only positive counts advance the
        // index. The promise still succeeds, and the caller sees an empty buffer.
        int read = mBuffer.writeBytes(mInputStream, mLength);
        if (read > 0) {
          mIndex += read;
        }
        mPromise.setSuccess(null);
      } catch (IOException e) {
        mPromise.setFailure(e);
      } finally {
        mLock.unlock();
      }
    }
  }
}
