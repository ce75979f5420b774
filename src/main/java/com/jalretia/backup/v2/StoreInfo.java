/*
 * Queries the condition of a store asynchronously. Each check, from existence and readability to
 * lock state and case sensitivity, resolves to a Boolean or a VfsError.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Future;
import com.jalretia.lib.vfs.VfsError;

public interface StoreInfo
{
  public Future<Boolean,VfsError> exists();

  public Future<Boolean,VfsError> isReadable();

  public Future<Boolean,VfsError> isValid();

  public Future<Boolean,VfsError> isEmpty();

  public Future<Boolean,VfsError> isWritable();

  public Future<Boolean,VfsError> isLockOk();

  public Future<Boolean,VfsError> isCaseSensitive();
}
