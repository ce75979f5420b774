/*
 * Contract for a file in the virtual file system. Checks, whole-file reads, create, remove, copy
 * and rename return Futures that fail with a VfsError. The stream openers throw VfsError at once.
 * A StreamWrapper can be set to transform the opened streams.
 */
package com.jalretia.lib.vfs;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Future;

public interface File
{
  /**
   * Byte-size constants shared by users of this interface: 1048576 and 1024.
   */
  long sMegaByte = 1024 * 1024;
  long sKiloByte = 1024;

  String getName();

  AbsolutePath getPath();
  Directory getParent();
  Future<Boolean, VfsError> exists();
  Future<Boolean, VfsError> isReadable();
  Future<Boolean, VfsError> isWriteable();
  FileStreamWriter openWriterStream() throws VfsError;
  FileStreamReader openReaderStream() throws VfsError;
  Future<byte[] , VfsError> readAll();
  Future<Long , VfsError> size();
  Future<File, VfsError> create();
  Future<Void, VfsError> remove();
  Future<WriteInfo, VfsError> copy(File destination);
  Future<Void, VfsError> rename(String newName);
  OutputStreamFileWriterWrapper openOutputStreamWrapper() throws VfsError;
  OutputStreamFileWriterWrapper openOutputStreamWrapper(long bufferSize) throws VfsError;
  InputStreamFileReaderWrapper openInputStreamWrapper() throws VfsError;
  File setStreamWrapper(StreamWrapper streamWrapper);
}
