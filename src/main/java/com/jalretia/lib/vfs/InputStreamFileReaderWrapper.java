/*
 * Adapts an asynchronous FileStreamReader to a blocking InputStream. Each read waits for the
 * reader's future, and a VfsError is turned into an IOException. Skip and reset work by seeking
 * the reader.
 */
package com.jalretia.lib.vfs;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class InputStreamFileReaderWrapper extends InputStream {

  private final FileStreamReader mStreamReader;

  public InputStreamFileReaderWrapper(FileStreamReader streamReader) {
    mStreamReader = streamReader;
  }

  @Override
  public int read() throws IOException {
    ByteBuf byteBuf = Unpooled.buffer(1);
    try {
      mStreamReader.read(byteBuf, 1).syncAndGet();
      // An empty single-byte read is reported as -1, end of stream.
      if (byteBuf.writerIndex() == 0) {
        return -1;
      }
      // Masking gives the unsigned 0..255 value that InputStream requires; byte -1 becomes 255.
      return byteBuf.getByte(0) & 0xff;
    } catch (VfsError err) {
      throw err.toIOException();
    }
  }

  @Override
  public int read(@NotNull byte[] buffer) throws IOException {
    return this.read(buffer, 0, buffer.length);
  }

  @Override
  public int read(@NotNull byte[] buffer, int offset, int length) throws IOException {
    // The reader writes straight into the caller's array range, and the number of bytes placed is
    // read back from the writer index.
    ByteBuf byteBuf = Unpooled.wrappedBuffer(buffer, offset, length);
    try {
      mStreamReader.read(byteBuf).syncAndGet();
    } catch (VfsError vfsError) {
      throw vfsError.toIOException();
    }
    int read = byteBuf.writerIndex();
    // Zero bytes counts as end of stream, so a zero-length request also returns -1.
    return read == 0 ? -1 : read;
  }

  @Override
  public void close() {
    mStreamReader.close();
  }

  @Override
  public long skip(long offset) throws IOException {
    long previousSeek = mStreamReader.getCurrentSeek();
    try {
      mStreamReader.seek(offset + previousSeek);
    } catch (VfsError vfsError) {
      throw vfsError.toIOException();
    }
    // Returns the distance actually moved, which can be less than asked for if the reader stops
    // early.
    return mStreamReader.getCurrentSeek() - previousSeek;
  }

  @Override
  public void reset() throws IOException {
    try {
      mStreamReader.seek(0L);
    } catch (VfsError vfsError) {
      throw vfsError.toIOException();
    }
  }
}
