/*
 * Asynchronous writer contract over Netty ByteBufs: each operation returns a Future that completes
 * with WriteInfo, Null or IoStats, or fails with a VfsError.
 */
package com.jalretia.lib.vfs;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Future;

import io.netty.buffer.ByteBuf;

public interface FileStreamWriter
{
  Future<WriteInfo, VfsError> write(ByteBuf buffer);

  Future<Null, VfsError> truncate(long length);

  Future<Null, VfsError> seek(long offset);

  Future<IoStats, VfsError> close();
}
