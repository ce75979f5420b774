/*
 * Reads gzip data by inflating bytes from an underlying reader. The first read skips a 10-byte
 * header, and later reads feed raw deflate data through an Inflater into the caller's buffer.
 * Compressed bytes are staged in a 64 KiB buffer. FillInflatedBuffer registers itself again on
 * further reads until the output reaches the requested length, the deflate stream ends, or a read
 * brings no new bytes. Seeking is not supported, and close ends the Inflater and closes the
 * underlying reader.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.Future;
import com.jalretia.lib.FutureListener;
import com.jalretia.lib.Promise;
import com.jalretia.lib.SimpleFutureListener;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class GzipStreamReader implements FileStreamReader
{
  private final FileStreamReader mFileStreamReader;
  private final Inflater mInflater;
  private final ByteBuf mHeaderBuffer;
  private final ByteBuf mCompressedBuffer;
  private AtomicBoolean mReadHeader;

  public GzipStreamReader(FileStreamReader fileStreamReader)
  {
    mFileStreamReader = fileStreamReader;
    // nowrap=true makes the Inflater expect raw deflate data without a zlib header, which is why
    // the gzip header is skipped by hand.
    mInflater = new Inflater(true);
    mReadHeader = new AtomicBoolean(true);
    mHeaderBuffer = Unpooled.buffer(10);
    mCompressedBuffer = Unpooled.buffer(65536);
  }

  @Override
  public Future<Void, VfsError> read(ByteBuf buffer) {
    // Uses the buffer's capacity as the number of bytes to produce.
    return read(buffer, buffer.capacity());
  }

  @Override
  public Future<Void, VfsError> read(ByteBuf buffer, long length)
  {
    // Both indices are reset, so output always starts at offset 0 of the caller's buffer.
    buffer.clear();
    return read(buffer, length, mReadHeader.get());
  }

  private Future<Void, VfsError> read(ByteBuf buffer, long length, boolean readHeader) {
    Promise<Void, VfsError> promise = new VfsPromise<>();
    try {
      if (readHeader) {
        // The flag is cleared before the header read starts, so the read started after the header
        // takes the data path.
        mReadHeader.set(false);
        // skip the 10-byte gzip header, then read the actual data
        mFileStreamReader.read(mHeaderBuffer, 10).addListener(new FutureListener<Void, VfsError>() {
          @Override
          public void operationComplete(Future<Void, VfsError> future) throws Exception {
            if (!future.isSuccess()) {
              promise.setFailure(future.cause());
            } else {
              // The public two-argument read clears the buffer again and now takes the data path,
              // and its outcome settles this promise.
              read(buffer, length).addListener(new SimpleFutureListener(promise));
            }
          }
        });
      } else if (mInflater.getRemaining() > 0) {
        // When the Inflater still holds input from an earlier chunk, output is inflated from that
        // input without reading more, and the call completes at once even if fewer than length
        // bytes come out.
        inflate(buffer, new Long(length).intValue());
        promise.setSuccess(null);
      } else {
        // The staging buffer is rewound so that the next compressed chunk is written from its
        // start.
        mCompressedBuffer.resetReaderIndex();
        mCompressedBuffer.resetWriterIndex();
        mFileStreamReader.read(mCompressedBuffer, length).addListener(
          new FillInflatedBuffer(promise, buffer, mCompressedBuffer, new Long(length).intValue())
        );
      }
    } catch (DataFormatException e) {
      promise.setFailure(new VfsError(e));
    }
    return promise;
  }

  @Override
  public long size()
  {
    return mFileStreamReader.size();
  }

  @Override
  public void seek(long offset) throws VfsError
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getCurrentSeek()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Future<IoStats, VfsError> close()
  {
    // end() releases the Inflater's native resources, so it must not be used after close.
    mInflater.end();
    return mFileStreamReader.close();
  }

  private int inflate(ByteBuf inflatedBuffer, int length) throws DataFormatException {
    // The array is sized to the room left up to length, so the output never goes past length.
    // Example: length 8192 with writerIndex 1000 allows at most 7192 bytes.
    byte compressed[] = new byte[length-inflatedBuffer.writerIndex()];
    int inflatedCount = mInflater.inflate(compressed);

    inflatedBuffer.writeBytes(compressed, 0, inflatedCount);

    return inflatedCount;
  }

  private class FillInflatedBuffer implements FutureListener<Void, VfsError> {
    private final Promise<Void, VfsError> mPromise;
    private final ByteBuf mUncompressedBuffer;
    private final ByteBuf mCompressedBuffer;
    private final int mLength;
    private final ByteBuf mBuffer;

    public FillInflatedBuffer(Promise<Void, VfsError> promise, ByteBuf uncompressedBuffer, ByteBuf compressedBuffer, int length) {
      mPromise = promise;
      mUncompressedBuffer = uncompressedBuffer;
      mCompressedBuffer = compressedBuffer;
      // A separate copy buffer with the same capacity as the staging buffer, 65536 bytes, from
      // which the Inflater's input is taken.
      mBuffer = Unpooled.buffer(compressedBuffer.capacity());
      mLength = length;
    }

    @Override
    public void operationComplete(Future<Void, VfsError> future) throws Exception {
      if (!future.isSuccess()) {
        mPromise.setFailure(future.cause());
        return;
      }
      try {
        // A read that delivered no bytes skips straight to draining whatever input the Inflater
        // still holds.
        if (mCompressedBuffer.readerIndex() < mCompressedBuffer.writerIndex()) {
          mBuffer.writeBytes(mCompressedBuffer);

          int inflatedCount = 0;
          do {
            // Completes once a pass has produced output after the buffer was filled, or once the
            // deflate stream has ended.
            if (inflatedCount != 0 || mInflater.finished())
            {
              mPromise.setSuccess(null);
              return;
            }
            else if ( mInflater.needsInput() && mBuffer.writerIndex() == mBuffer.readerIndex()) {
              mFileStreamReader.read(mCompressedBuffer).addListener(this);
              return;
            }

            byte[] compressed = new byte[mBuffer.writerIndex() - mBuffer.readerIndex()];
            mBuffer.readBytes(compressed);
            // setInput replaces any earlier input, so the copied bytes are taken out of mBuffer
            // before inflating.
            mInflater.setInput(compressed);
            // Inflates into the caller's buffer, up to mLength in total.
            inflatedCount = inflate(mUncompressedBuffer, mLength);
          } while (mUncompressedBuffer.writerIndex() >= mLength);

          // output not filled yet: read more compressed data
          mFileStreamReader.read(mCompressedBuffer).addListener(this);
          return;
        }

        if (mInflater.getRemaining() > 0) {
          // Only the room left up to mLength is filled from the leftover input.
          byte[] inflated = new byte[mLength - mUncompressedBuffer.writerIndex()];
          int inflatedCount = mInflater.inflate(inflated);

          mUncompressedBuffer.writeBytes(inflated, 0, inflatedCount);
        }

        // This can complete with fewer than mLength bytes; the caller's writerIndex shows how many
        // bytes arrived.
        mPromise.setSuccess(null);
      } catch (DataFormatException e) {
        mPromise.setFailure(new VfsError(e));
      }
    }
  }
}
