/*
 * Stores file contents in a growable Netty heap buffer, keeping existence as a flag separate from
 * the data. Writers write into that same buffer after resetting its indices, while readers get a
 * copy, so a later write does not change what an open reader sees. Every stream is passed through
 * a replaceable wrapper. The file size is the buffer's writer index, and removal empties the
 * buffer but keeps the object.
 */
package com.jalretia.lib.vfs.ramvfs;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.DirectoryDoesNotExist;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.OutputStreamFileWriterWrapper;
import com.jalretia.lib.vfs.StreamWrapper;
import com.jalretia.lib.vfs.StubStreamWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.ZxVFS;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class RamFile implements File {

  private final ZxVFS   mVfs;
  private final String  mName;
  private final Directory mParent;
  private       boolean   mExists;
  /**
   * Starts as a StubStreamWrapper; setStreamWrapper replaces it for streams opened afterwards.
   */
  private       StreamWrapper mStreamWrapper;
  private final ByteBuf mData;

  public RamFile( ZxVFS vfs, Directory parent, String name ) {
    mVfs = vfs;
    mName = name;
    mExists = false;
    mParent = parent;
    mData = Unpooled.buffer();
    mStreamWrapper = new StubStreamWrapper();
  }

  @Override public Future<byte[], VfsError> readAll() {
    return VfsUtils.readAll( this );
  }

  @Override public Future<Boolean, VfsError> isReadable() {
    return new Promise<Boolean, VfsError>( VfsError.class ).setSuccess( true );
  }

  @Override public Future<Boolean, VfsError> isWriteable() {
    return new Promise<Boolean, VfsError>( VfsError.class ).setSuccess( true );
  }

  /**
   * Opening a writer marks the file as existing and fails if the parent does not exist. The
   * writer's constructor then resets the buffer indices, so previous contents are discarded.
   */
  @Override public FileStreamWriter openWriterStream() throws VfsError {
    create().syncAndGet();
    return mStreamWrapper.wrap( new RamFileStreamWriter( mData ) );
  }

  @Override public FileStreamReader openReaderStream() throws VfsError {
    if( !mExists ) {
      throw new FileDoesNotExist( getPath( ) );
    }
    // The reader receives a copy of the buffer, so its position and data are independent of this
    // file's buffer.
    return mStreamWrapper.wrap(
        new RamFileStreamReader( getPath(), mData.copy() )
    );
  }

  @Override public Future<Long, VfsError> size() {
    Promise<Long, VfsError> returnFuture = new Promise<>( VfsError.class );
    if( !mExists ) {
      return returnFuture.setFailure( new FileDoesNotExist( getPath( ) ) );
    }
    // After 10 bytes are written, the writer index is 10 and the reported size is 10. A file that
    // does not exist fails instead.
    return returnFuture.setSuccess( (long) mData.writerIndex( ) );
  }

  /**
   * Derived from the full path, so the result depends on the parent's path building.
   */
  @Override public String getName() {
    return getPath().getName();
  }

  @Override public AbsolutePath getPath() {
    return mParent.getPath().addChild( mName );
  }

  /**
   * Only the parent's own flag is checked, not any further ancestors, so create succeeds whenever
   * the parent directory exists.
   */
  @Override public Future<File, VfsError> create() {
    Promise<File, VfsError> returnFuture = new Promise<>( VfsError.class );
    try {
      if( !mParent.exists( ).syncAndGet( ) ) {
        return returnFuture.setFailure( new DirectoryDoesNotExist( getParent( ).getPath( ) ) );
      }
    } catch ( VfsError vfsError ) {
      return returnFuture.setFailure( vfsError );
    }
    mExists = true;
    return returnFuture.setSuccess( this );
  }

  /**
   * Resetting the indices empties the content while keeping the buffer's capacity, and the node
   * stays in the parent's list marked as non-existing.
   */
  @Override public Future<Void, VfsError> remove() {
    mExists = false;
    mData.resetReaderIndex();
    mData.resetWriterIndex();
    return new Promise<Void, VfsError>( VfsError.class ).setSuccess( null );
  }

  @Override public Future<WriteInfo, VfsError> copy( File destination ) {
    return VfsUtils.copy( this, destination );
  }

  /**
   * Renaming resolves a sibling with the new name, copies the contents into it and then removes
   * this file. The old entry stays in the parent as a non-existing node. If the copy fails, this
   * file is left untouched.
   */
  @Override
  public Future<Void, VfsError> rename( String name ) {
    Promise<Void, VfsError> returnFuture = new Promise<>( VfsError.class );
    File newFile = getParent().resolveFile( name );

    try {
      copy( newFile ).syncAndGet();
      remove().syncAndGet();
    } catch ( VfsError ex ) {
      return returnFuture.setFailure( ex );
    }

    return returnFuture.setSuccess( null );
  }

  @Override public OutputStreamFileWriterWrapper openOutputStreamWrapper() throws VfsError {
    return new OutputStreamFileWriterWrapper( openWriterStream() );
  }

  /**
   * The writer is opened first, which resets the buffer to empty, and only then is it moved to the
   * given position.
   */
  @Override
  public OutputStreamFileWriterWrapper openOutputStreamWrapper( long filePosition ) throws VfsError {
    FileStreamWriter writer = openWriterStream( );
    writer.seek( filePosition ).syncAndGet();
    return new OutputStreamFileWriterWrapper( writer );
  }

  @Override
  public InputStreamFileReaderWrapper openInputStreamWrapper() throws VfsError {
    return new InputStreamFileReaderWrapper(
        openReaderStream()
    );
  }

  /**
   * Returns this file so the call can be chained.
   */
  @Override public File setStreamWrapper( StreamWrapper streamWrapper ) {
    mStreamWrapper = streamWrapper;
    return this;
  }

  @Override public Future<Boolean, VfsError> exists() {
    return new Promise<Boolean, VfsError>( VfsError.class ).setSuccess( mExists );
  }

  @Override public Directory getParent() {
    return mParent;
  }
}
