/*
 * Reads an S3 object in sequence through one buffered stream, opened lazily on the first read or
 * seek. Reads and close are queued on the filesystem's activity manager and complete futures,
 * while size and seek run on the caller's thread, with seek blocking on close before reopening.
 * mSeek counts the bytes consumed since the stream was opened.
 */
package com.jalretia.lib.vfs.s3;

import com.amazonaws.services.s3.model.S3Object;
import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.IoStats;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

import io.netty.buffer.ByteBuf;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class S3StreamReader implements FileStreamReader {
  private final S3FS mS3FS;
  private final String mKey;
  private long mSeek;
  /**
   * Cached object length; -1 means not fetched yet.
   */
  private long mSize;
  private InputStream mInputStream;

  public S3StreamReader(S3FS s3FS, String key) {
    mS3FS = s3FS;
    mKey = key;
    mSize = -1;
    mInputStream = null;
    mSeek = 0L;
  }

  @Override
  public Future<Void, VfsError> read(ByteBuf buffer) {
    // Reads up to the buffer's full capacity.
    return read(buffer, buffer.capacity());
  }

  @Override
  public Future<Void, VfsError> read(ByteBuf buffer, long length) {
    // The buffer is cleared before the read is queued, so any data left in it is discarded and the
    // read fills it from index 0.
    buffer.clear();
    Promise<Void, VfsError> future = new VfsPromise<>();

    mS3FS.getActivityManager().addActivity(new S3Reader(buffer, length, future));

    return future;
  }

  @Override
  public long size() {
    // The first call fetches the object and keeps its content length; later calls return the
    // cached value without a request.
    if(mSize == -1) {
      S3Object object = null;
      try {
        object = mS3FS.getClient().get(mKey);
        mSize = object.getObjectMetadata().getContentLength();
      } finally {
        IOUtils.closeQuietly(object);
      }
    }
    return mSize;
  }

  @Override
  public void seek(long offset) throws VfsError {
    try {
      // The stream cannot rewind, so it is closed and reopened at the start, then skipped forward;
      // mSeek takes the count skip reports, which can be less than offset.
      mSeek = resetInputStream().skip(offset);
    } catch(IOException e) {
      throw new VfsError(new IOException("Unable to seek", e));
    }
  }

  private InputStream resetInputStream() throws VfsError {
    // Waits for the queued close so the old stream is released before a new one is opened.
    close().syncAndGet();
    return getInputStream();
  }

  @Override
  public long getCurrentSeek() {
    return mSeek;
  }

  @Override
  public Future<IoStats, VfsError> close() {
    final Promise<IoStats, VfsError> promise = new VfsPromise<>();
    mS3FS.getActivityManager().addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          if(mInputStream != null) {
            mInputStream.close();
            mInputStream = null;
          }
          promise.setSuccess(new IoStats(0));
        } catch(Exception e) {
          promise.setFailure(mS3FS.wrapException(e));
        }
      }
    });
    return promise;
  }

  private InputStream getInputStream() {
    if(mInputStream == null) {
      // A fresh stream starts at byte 0, so the seek counter is reset with it.
      mInputStream = new BufferedInputStream(mS3FS.getClient().get(mKey).getObjectContent());
      mSeek = 0L;
    }
    return mInputStream;
  }

  private class S3Reader implements Runnable {
    private final ByteBuf mBuffer;
    private final long mLength;
    private final Promise<Void, VfsError> mFuture;

    S3Reader(ByteBuf buffer, long length, Promise<Void, VfsError> future) {
      mBuffer = buffer;
      mLength = length;
      mFuture = future;
    }

    @Override
    public void run() {
      try {
        // writeBytes copies at most mLength bytes and returns -1 at end of stream, which leaves
        // mSeek unchanged; the future succeeds in both cases, so callers detect the end from the
        // buffer's readable bytes.
        int read = mBuffer.writeBytes(getInputStream(), (int) mLength);
        if(read > 0) {
          mSeek += read;
        }
        mFuture.setSuccess(null);
      } catch(Exception e) {
        mFuture.setFailure(mS3FS.wrapException(e));
      }
    }

  }
}
