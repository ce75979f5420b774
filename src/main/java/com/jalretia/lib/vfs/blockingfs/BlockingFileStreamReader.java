/*
 * Reads a file's content through a read-only RandomAccessFile opened on its real path. Each read
 * fills a heap ByteBuf from the current file position, seek and getCurrentSeek move and report
 * that position, and close releases the handle and reports IoStats of zero.
 */
package com.jalretia.lib.vfs.blockingfs;

import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.IoStats;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

import io.netty.buffer.ByteBuf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

class BlockingFileStreamReader implements FileStreamReader
{
  private RandomAccessFile mRandomAccessFile;
  private File mRealFile;

  /**
   * Opens the file at once; a missing file throws an unchecked exception here, which is why
   * BlockingFile.openReaderStream checks for existence first.
   */
  public BlockingFileStreamReader(com.jalretia.lib.vfs.File file)
  {
    try
    {
      mRealFile = new File(file.getPath().toString());
      mRandomAccessFile = new RandomAccessFile(mRealFile, "r");
    }
    catch (FileNotFoundException e)
    {
      throw new RuntimeException("The file " + file.getPath().toString() + " does not exists.", e);
    }
  }

  @Override
  public Future<Void, VfsError> read(final ByteBuf buffer)
  {
    return read(buffer, buffer.capacity());
  }

  /**
   * Needs an array-backed buffer because it reads straight into buffer.array(). The buffer is
   * cleared before the length is checked, so even a rejected call leaves it empty. Example: with
   * 100 bytes left and a length of 4096, the writer index ends at 100; at end of file it ends at
   * 0.
   */
  @Override
  public Future<Void, VfsError> read(final ByteBuf buffer, long length)
  {
    buffer.clear();

    Promise<Void, VfsError> promise = new VfsPromise<>();
    if(length > Integer.MAX_VALUE)
    {
      promise.setFailure(new RuntimeException("Cannot allocate buffer while reading file."));
      return promise;
    }

    if(length < 0)
    {
      promise.setFailure(new RuntimeException("Invalid negative length read."));
      return promise;
    }

    if(length > buffer.capacity())
    {
      promise.setFailure(new RuntimeException("Length too big for buffer size."));
      return promise;
    }

    try
    {
      int data = mRandomAccessFile.read(buffer.array(), buffer.arrayOffset(), (int) length);
      buffer.writerIndex(data == -1? 0 : data);
      buffer.resetReaderIndex();
    }
    catch (IOException ex)
    {
      promise.setFailure(ex);
      return promise;
    }

    promise.setSuccess(null);
    return promise;
  }

  /**
   * Gives the current length of the file on disk, not the read position.
   */
  @Override
  public long size()
  {
    return mRealFile.length();
  }

  @Override
  public void seek(long offset) throws VfsError
  {
    try
    {
      mRandomAccessFile.seek(offset);
    }
    catch (IOException e)
    {
      throw new VfsError(new IOException("Unable to seek on " + mRealFile.getAbsolutePath() + " to " + offset + ": " +
                                        e.getMessage()));
    }
  }

  @Override
  public long getCurrentSeek()
  {
    try
    {
      return  mRandomAccessFile.getFilePointer();
    }
    catch (IOException e)
    {
      throw new RuntimeException("Unable to read file pointer " + mRealFile.getAbsolutePath() + ": " + e.getMessage());
    }
  }

  /**
   * The returned IoStats always carries zero; it does not count the bytes read.
   */
  @Override
  public Future<IoStats, VfsError> close()
  {
    Promise<IoStats, VfsError> promise = new VfsPromise<>();
    try
    {
      mRandomAccessFile.close();
      promise.setSuccess(new IoStats(0));
    }
    catch (IOException e)
    {
      promise.setFailure(e);
    }
    return promise;
  }
}
