/*
 * Wraps a FileStreamReader so that both read overloads bump the same read-stream counter in the
 * shared FsStatistics. size, seek, getCurrentSeek and close pass through without being counted.
 */
package com.jalretia.lib.vfs.statfs;

import com.jalretia.lib.Future;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.IoStats;
import com.jalretia.lib.vfs.VfsError;

import io.netty.buffer.ByteBuf;

public class StatFileStremReader implements FileStreamReader {

  private final FileStreamReader mFileStreamReader;
  private final FsStatistics mFsStatistics;

  public StatFileStremReader(FileStreamReader fileStreamReader, FsStatistics fsStatistics) {
    this.mFileStreamReader = fileStreamReader;
    mFsStatistics = fsStatistics;
  }

  @Override
  public Future<Void, VfsError> read(ByteBuf buffer) {
    // Calls are counted, not bytes: reading a file in four chunks adds 4, whether or not each read
    // succeeds.
    mFsStatistics.incrementReadStreamCall();
    return mFileStreamReader.read(buffer);
  }

  @Override
  public Future<Void, VfsError> read(ByteBuf buffer, long length) {
    // Shares its counter with the single-argument read, so FILE_READ_STREAM_CALL holds the total
    // of both.
    mFsStatistics.incrementReadStreamCall();
    return mFileStreamReader.read(buffer, length);
  }

  @Override
  public long size() {
    return mFileStreamReader.size();
  }

  @Override
  public void seek(long offset) throws VfsError {
    // Any VfsError from the inner seek propagates unchanged, and the counter does not move.
    mFileStreamReader.seek(offset);
  }

  @Override
  public long getCurrentSeek() {
    return mFileStreamReader.getCurrentSeek();
  }

  @Override
  public Future<IoStats, VfsError> close() {
    return mFileStreamReader.close();
  }
}
