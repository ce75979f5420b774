/*
 * Wraps a FileStreamWriter so that each write and truncate call bumps its counter in the shared
 * FsStatistics before delegating. seek and close pass through without being counted.
 */
package com.jalretia.lib.vfs.statfs;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Future;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.IoStats;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

import io.netty.buffer.ByteBuf;

public class StatFileStreamWriter implements FileStreamWriter {

  private final FileStreamWriter mFileStreamWriter;
  private final FsStatistics mFsStatistics;

  public StatFileStreamWriter(FileStreamWriter fileStreamWriter, FsStatistics fsStatistics) {
    this.mFileStreamWriter = fileStreamWriter;
    mFsStatistics = fsStatistics;
  }

  @Override
  public Future<WriteInfo, VfsError> write(ByteBuf buffer) {
    // incrementWriteBufferCall declares VfsError, so a throw becomes an already failed future
    // instead of escaping, and the inner write is then never started.
    try {
      mFsStatistics.incrementWriteBufferCall();
    } catch (VfsError e) {
      return new VfsPromise<WriteInfo>().setFailure(e);
    }
    // Calls are counted, not bytes: three writes of any size add 3.
    return mFileStreamWriter.write(buffer);
  }

  @Override
  public Future<Null, VfsError> truncate(long length) {
    // A truncate counts once per call, whatever the length.
    mFsStatistics.incrementTruncateFileCall();
    return mFileStreamWriter.truncate(length);
  }

  @Override
  public Future<Null, VfsError> seek(long offset) {
    return mFileStreamWriter.seek(offset);
  }

  @Override
  public Future<IoStats, VfsError> close() {
    return mFileStreamWriter.close();
  }
}
