/*
 * Asynchronous reader contract: reads fill a Netty ByteBuf and complete a Future, seek and
 * position are synchronous, and close reports IoStats.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.Future;

import io.netty.buffer.ByteBuf;

public interface FileStreamReader
{
  Future<Void, VfsError> read(ByteBuf buffer);
  Future<Void, VfsError> read(ByteBuf buffer, long size);
  long size();
  void seek(long offset) throws VfsError;
  long getCurrentSeek();
  Future<IoStats, VfsError> close();
}
