/*
 * Writes file bytes into a shared Netty buffer starting at its writer index. The constructor
 * resets both indices, so every writer starts from empty content. mSize counts every byte passed
 * to write and is reported by close, independently of seek or truncate.
 */
package com.jalretia.lib.vfs.ramvfs;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.backup.v2.WriteInfoImpl;
import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.IoStats;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;

import io.netty.buffer.ByteBuf;

public class RamFileStreamWriter implements FileStreamWriter {

  private final ByteBuf mData;
  private long mSize;

  public RamFileStreamWriter( ByteBuf data ) {
    mData = data;
    mData.readerIndex( 0 );
    mData.writerIndex( 0 );
    mSize = 0;
  }

  @Override public Future<WriteInfo, VfsError> write( ByteBuf buffer ) {
    // Rewinding the source to its marked reader index means its full readable range is written,
    // even if it was read earlier.
    buffer.resetReaderIndex();
    int read = buffer.readableBytes();
    mSize += read;
    // This overload copies from the given source index without advancing the source's reader
    // index.
    mData.writeBytes( buffer, buffer.readerIndex(), read );
    Promise<WriteInfo, VfsError>
        returnFuture = new Promise<>( VfsError.class );
    returnFuture
        .setSuccess( new WriteInfoImpl( read ) );
    return returnFuture;
  }

  /**
   * Sets the buffer capacity and the end of the content to the given length, so a later write
   * appends at that point.
   */
  @Override public Future<Null, VfsError> truncate( long length ) {
    mData.capacity( (int) length );
    mData.writerIndex( (int) length );
    return new Promise<Null, VfsError>( VfsError.class ).setSuccess( null );
  }

  /**
   * Moving the writer index makes the next write overwrite from there. With 10 bytes present,
   * seek(4) followed by a 3-byte write leaves a size of 7.
   */
  @Override public Future<Null, VfsError> seek( long offset ) {
    mData.writerIndex( (int) offset );
    return new Promise<Null, VfsError>( VfsError.class ).setSuccess( null );
  }

  @Override public Future<IoStats, VfsError> close() {
    Promise<IoStats, VfsError>
        returnFuture = new Promise<>( VfsError.class );
    return returnFuture
        .setSuccess( new IoStats( mSize ) );
  }
}
