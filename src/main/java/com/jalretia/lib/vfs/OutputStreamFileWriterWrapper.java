/*
 * Adapts an asynchronous FileStreamWriter to a blocking OutputStream. Every write wraps the bytes
 * in a ByteBuf, waits on the writer's future and reports any failure as an IOException.
 */
package com.jalretia.lib.vfs;

import com.jalretia.backup.v2.WriteInfo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.concurrent.Future;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamFileWriterWrapper extends OutputStream {

  private final FileStreamWriter mStreamWriter;

  public OutputStreamFileWriterWrapper(FileStreamWriter streamWriter) {
    mStreamWriter = streamWriter;
  }

  @Override
  public void write(int b) throws IOException {
    ByteBuf byteBuf = Unpooled.buffer(1);
    // writeByte keeps only the low 8 bits of b, as OutputStream.write(int) requires.
    byteBuf.writeByte(b);
    try {
      Future<WriteInfo> future = mStreamWriter.write(byteBuf).sync();
      if (!future.isSuccess()) {
        throw future.cause();
      }
    } catch (Throwable e) {
      throw new IOException(e);
    }
  }

  @Override
  public void write(byte[] buffer) throws IOException {
    write(buffer, 0, buffer.length);
  }

  @Override
  public void write(byte[] buffer, int off, int len) throws IOException {
    // The array is wrapped, not copied, and the call blocks until the write completes.
    ByteBuf byteBuf = Unpooled.wrappedBuffer(buffer, off, len);
    try {
      Future<WriteInfo> future = mStreamWriter.write(byteBuf).sync();
      if (!future.isSuccess()) {
        throw new IOException(future.cause());
      }
    } catch (Throwable e) {
      throw new IOException(e);
    }
  }

  @Override
  public void close() {
    // Starts closing the wrapped writer without waiting for the result.
    mStreamWriter.close();
  }
}
