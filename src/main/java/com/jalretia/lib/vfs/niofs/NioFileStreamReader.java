/*
 * Reads a local file sequentially through a FileChannel taken from a read-only RandomAccessFile,
 * filling caller-supplied Netty buffers. read, seek and getCurrentSeek share the channel position,
 * so each read continues where the last read or seek stopped. Results come back as
 * already-completed VfsPromise futures, and close releases the channel and the file together.
 */
package com.jalretia.lib.vfs.niofs;

import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.IoStats;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

import io.netty.buffer.ByteBuf;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class NioFileStreamReader implements FileStreamReader {
  private RandomAccessFile mRandomAccessFile;
  private java.io.File mRealFile;
  private FileChannel mChannel;

  public NioFileStreamReader(final File file) {
    try {
      mRealFile = new java.io.File(file.getPath().toString());
      mRandomAccessFile = new RandomAccessFile(mRealFile, "r");
      mChannel = mRandomAccessFile.getChannel();
    } catch (final FileNotFoundException e) {
      // A missing or unopenable file surfaces as an unchecked exception here;
      // NioFile.openReaderStream checks existence and readability before constructing this reader.
      throw new RuntimeException("The file " + file.getPath().toString() + " does not exists.", e);
    }
  }

  @Override
  public Future<Void, VfsError> read(final ByteBuf buffer) {
    // Asks for the buffer's full capacity, not just its currently writable bytes.
    return read(buffer, buffer.capacity());
  }

  @Override public Future<Void, VfsError> read(final ByteBuf buffer, final long length) {
    final Promise<Void, VfsError> promise = new VfsPromise<>();
    if (length < 0) {
      promise.setFailure(new RuntimeException("Invalid negative length read."));
      return promise;
    }
    if (length > buffer.capacity()) {
      promise.setFailure(new RuntimeException("Length too big for buffer size."));
      return promise;
    }

    try {
      // Reader index 0 and writer index length make the NIO view cover exactly the first length
      // bytes, so the channel fills at most that many; e.g. length 100 on a 4096-byte buffer reads
      // up to 100 bytes.
      buffer.setIndex(0, (int) length);
      final ByteBuffer nioBuffer = buffer.nioBuffer();
      final int data = mChannel.read(nioBuffer);

      // The writer index becomes the count actually read, so readableBytes tells the caller how
      // much arrived: 30 bytes left with length 100 gives 30, and end of file (-1) gives an empty
      // buffer.
      buffer.writerIndex(data == -1 ? 0 : data);
      buffer.resetReaderIndex();

      promise.setSuccess(null);
    } catch (final IOException ex) {
      promise.setFailure(ex);
    }
    return promise;
  }

  @Override
  public long size() {
    try {
      return mChannel.size();
    } catch (final IOException e) {
      // An I/O error is reported as size 0 rather than thrown.
      return 0;
    }
  }
  
  @Override
  public void seek(final long offset) throws VfsError {
    try {
      mChannel.position(offset);
    } catch (final IOException e) {
      // The original exception survives only as text in the message, not as a cause.
      throw new VfsError(
        new IOException(
          "Unable to seek on " + mRealFile.getAbsolutePath() + " to " + offset + ": " + e
            .getMessage()));
    }
  }
  
  @Override
  public long getCurrentSeek() {
    try {
      return mChannel.position();
    } catch (final IOException e) {
      throw new RuntimeException(
        "Unable to read file pointer " + mRealFile.getAbsolutePath() + ": " +
          e
            .getMessage());
    }
  }
  
  @Override
  public Future<IoStats, VfsError> close() {
    final Promise<IoStats, VfsError> promise = new VfsPromise<>();
    try {
      mChannel.close();
      mRandomAccessFile.close();
      // Reports zero bytes, because this reader keeps no count of what it read.
      promise.setSuccess(new IoStats(0));
    } catch (final IOException e) {
      promise.setFailure(e);
    }
    return promise;
  }
}
