/*
 * Compresses bytes into gzip format on top of another FileStreamWriter. It uses a raw Deflater, so
 * the 10-byte header and the 8-byte trailer are written here by hand. The first write, or close if
 * nothing was written, sends the header. Each write then feeds its input to the deflater and
 * pushes compressed chunks through the wrapped writer one at a time. The CRC32 and the deflater
 * totals build up across writes, and close emits them as the trailer before closing the wrapped
 * writer. Writes must not overlap, because all calls share the deflater and one output array.
 */
package com.jalretia.lib.vfs;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.backup.v2.WriteInfoImpl;
import com.jalretia.lib.Future;
import com.jalretia.lib.FutureFailureListener;
import com.jalretia.lib.FutureListener;
import com.jalretia.lib.Promise;
import com.jalretia.lib.SimpleFutureListener;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class GzipStreamWriter implements FileStreamWriter {

  /**
   * The trailer is the CRC32 of the uncompressed data followed by its length, each a 4-byte
   * little-endian int.
   */
  private static final int TRAILER_SIZE = 8;
  /**
   * Written low byte first, so the header starts with 0x1f then 0x8b.
   */
  private static final int GZIP_MAGIC = 0x8b1f;
  private final FileStreamWriter mFileStreamWriter;
  private final Deflater mDeflater;
  /**
   * Reused for every chunk, and wrapping it for a write does not copy it, so it must not be
   * refilled until that write completes.
   */
  private final byte[] mCompressedBuffer;
  private final byte[] mHeader;
  private final CRC32 mCrc;
  private final ByteBuf mTrailerBuffer;
  private boolean mWriteHeader;
  /**
   * Set only when the trailer is written, and returned by any later close.
   */
  private int mTotalOut;

  public GzipStreamWriter(FileStreamWriter fileStreamWriter) {
    mFileStreamWriter = fileStreamWriter;
    // nowrap=true makes the deflater emit raw deflate data with no zlib header or checksum, which
    // is why the gzip framing is added here.
    mDeflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
    mCompressedBuffer = new byte[65536];
    mCrc = new CRC32();
    mWriteHeader = true;
    mHeader = new byte[] {
      (byte) GZIP_MAGIC, // Magic number (short)
      (byte) (GZIP_MAGIC >> 8), // Magic number (short)
      Deflater.DEFLATED, // Compression method (CM)
      0, // Flags (FLG)
      0, // Modification time MTIME (int)
      0,
      0,
      0,
      0, // Extra flags (XFLG)
      0  // Operating system (OS)
    };
    // Little-endian order matches the gzip trailer; a CRC of 0x12345678 is written as 78 56 34 12.
    mTrailerBuffer = Unpooled.buffer(TRAILER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
  }

  private Future<WriteInfo, VfsError> writeHeader() {
    return mFileStreamWriter.write(Unpooled.wrappedBuffer(mHeader));
  }

  @Override
  public Future<WriteInfo, VfsError> write(final ByteBuf buffer) {
    return write(buffer, mWriteHeader);
  }

  /**
   * Rejects input once close has finished the deflater. When writeHeader is set, it sends the
   * header first and then calls itself again with false, passing the inner result on to the
   * returned promise.
   */
  public Future<WriteInfo, VfsError> write(final ByteBuf buffer, boolean writeHeader) {
    Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
    if (mDeflater.finished()) {
      return promise.setFailure(new VfsError(new IOException("Compression already terminated")));
    }

    if (writeHeader) {
      // Cleared before the header write finishes, so a call made in the meantime does not send the
      // header twice.
      mWriteHeader = false;
      writeHeader().addListener(new FutureListener<WriteInfo, VfsError>() {
        @Override
        public void operationComplete(Future<WriteInfo, VfsError> future) throws Exception {
          if (future.isSuccess()) {
            write(buffer, false).addListener(new SimpleFutureListener(promise));
          } else {
            promise.setFailure(future.cause());
          }
        }
      });
    } else {
      byte[] bytes = new byte[buffer.writerIndex()];
      buffer.readBytes(bytes);
      // The CRC covers the uncompressed input, as the gzip trailer requires.
      mCrc.update(bytes);

      mDeflater.setInput(bytes);
      deflate(promise);
    }
    return promise;
  }

  /**
   * Drains the deflater into the shared array until it asks for more input. Each chunk is written
   * before the next deflate call, which runs inside the write listener, so the array is never
   * overwritten while it is in use.
   */
  private void deflate(final Promise<WriteInfo, VfsError> promise) {
    int compressedCount = mDeflater.deflate(mCompressedBuffer, 0, mCompressedBuffer.length);
    // Zero output means the deflater kept the input buffered internally, so nothing is written and
    // a length of 0 is reported.
    if (compressedCount == 0) {
      promise.setSuccess(new WriteInfoImpl(0L));
      return;
    }

    final ByteBuf byteBuf = Unpooled.wrappedBuffer(mCompressedBuffer, 0, compressedCount);
    mFileStreamWriter.write(byteBuf).addListener(new FutureListener<WriteInfo, VfsError>() {
      long mSize = 0L;

      @Override
      public void operationComplete(Future<WriteInfo, VfsError> future) throws Exception {
        if (!future.isSuccess()) {
          promise.setFailure(future.cause());
          return;
        }
        mSize += future.getNow().getWrittenLength();
        // needsInput means all current input has been consumed; otherwise more compressed output
        // is pending and another round runs.
        if (mDeflater.needsInput()) {
          promise.setSuccess(new WriteInfoImpl(mSize));
        } else {
          deflate(promise);
        }
      }
    });
  }

  @Override
  public Future<Null, VfsError> truncate(long length) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Future<Null, VfsError> seek(long offset) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Future<IoStats, VfsError> close() {
    final Promise<IoStats, VfsError> promise = new VfsPromise<>();
    // A second close returns the stored compressed size without writing anything.
    if (mDeflater.finished()) {
      return promise.setSuccess(new IoStats(mTotalOut));
    }
    // An empty stream still needs a header, so the header is written first and close runs again.
    if (mWriteHeader) {
      mWriteHeader = false;
      writeHeader().addListener(new FutureListener<WriteInfo, VfsError>() {
        @Override
        public void operationComplete(Future<WriteInfo, VfsError> future) throws Exception {
          if (future.isSuccess()) {
            close().addListener(new SimpleFutureListener(promise));
          } else {
            promise.setFailure(future.cause());
          }
        }
      });
      return promise;
    }
    // finish() tells the deflater that no more input follows, so deflate then flushes the
    // remaining data and the end marker before the trailer.
    if (mDeflater.needsInput()) {
      Promise<WriteInfo, VfsError> futureWrite = new VfsPromise<>();
      futureWrite.addListener(new FutureListener<WriteInfo, VfsError>() {
        @Override
        public void operationComplete(Future<WriteInfo, VfsError> future) throws Exception {
          if (future.isSuccess()) {
            writeTrailerAndClose(promise);
          } else {
            promise.setFailure(future.cause());
          }
        }
      });
      mDeflater.finish();
      deflate(futureWrite);
    } else {
      mDeflater.finish();
      writeTrailerAndClose(promise);
    }
    return promise;
  }

  /**
   * The totals are read before end(), which frees the deflater. Once the trailer write succeeds,
   * the wrapped writer is closed and its result completes the promise.
   */
  private void writeTrailerAndClose(final Promise<IoStats, VfsError> promise) {
    mTrailerBuffer.writeInt((int) mCrc.getValue());
    mTrailerBuffer.writeInt(mDeflater.getTotalIn());
    mTotalOut = mDeflater.getTotalOut();
    mDeflater.end();
    mFileStreamWriter.write(mTrailerBuffer)
      .addListener(new FutureFailureListener(
        promise,
        new FutureFailureListener.FutureSuccessHandler<IoStats, WriteInfo, VfsError>() {
          @Override
          public void handle(Promise<IoStats, VfsError> promise, WriteInfo value) {
            mFileStreamWriter.close().addListener(new SimpleFutureListener(promise));
          }
        }));
  }
}
