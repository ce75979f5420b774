/*
 * Reads file bytes from a Netty buffer, using the buffer's reader index as the read position and
 * its writer index as the size. Each read clears the destination and fills it from index zero with
 * at most the requested length.
 */
package com.jalretia.lib.vfs.ramvfs;

import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.IoStats;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

import io.netty.buffer.ByteBuf;

public class RamFileStreamReader implements FileStreamReader {

  private final AbsolutePath mPath;
  private ByteBuf mBytes;

  public RamFileStreamReader( AbsolutePath path, ByteBuf bytes ) {
    mPath = path;
    mBytes = bytes;
    // Rewinds to the marked reader index, so reading starts there rather than wherever the buffer
    // was left.
    mBytes.resetReaderIndex();
  }

  @Override public Future<Void, VfsError> read( ByteBuf buffer ) {
    return read( buffer, buffer.capacity( ) );
  }

  @Override public Future<Void, VfsError> read( ByteBuf buffer, long length ) {
    buffer.clear();
    Promise<Void, VfsError> returnFuture = new VfsPromise<>();
    // The length is capped at the bytes remaining. With size 100, position 90 and a request of 64,
    // readLength is 10.
    int readLength = Math.min( (int) length, ( (int) size() ) - mBytes.readerIndex() );
    if( mBytes.readerIndex() + readLength > mBytes.writerIndex() ) {
      returnFuture
              .setFailure( new RuntimeException( "Cannot allocate buffer while reading file." ) );
    }
    else if( mBytes.readerIndex() > mBytes.writerIndex() ) {
      returnFuture.setSuccess( null );
    } else {
      // This overload writes into the destination at index 0 without moving the destination's
      // writer index, which is why the next line sets it to the number of bytes copied.
      mBytes.readBytes( buffer, 0, readLength );
      buffer.writerIndex( readLength );
      returnFuture.setSuccess( null );
    }
    return returnFuture;
  }

  @Override public long size() {
    return mBytes.writerIndex();
  }

  /**
   * The offset is cast to int, so only positions within int range are meaningful.
   */
  @Override public void seek( long offset ) {
    mBytes.readerIndex( (int) offset );
  }

  @Override public long getCurrentSeek() {
    return mBytes.readerIndex();
  }

  /**
   * Always reports zero bytes in its stats.
   */
  @Override public Future<IoStats, VfsError> close() {
    Promise<IoStats, VfsError> returnFuture = new VfsPromise<>();
    returnFuture.setSuccess( new IoStats( 0 ) );
    return returnFuture;
  }
}
