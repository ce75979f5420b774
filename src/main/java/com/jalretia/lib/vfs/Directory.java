/*
 * Contract for a directory in the virtual file system. Name, path, parent and the resolve methods
 * return handles synchronously, and resolving a child does not touch storage. Existence and
 * permission checks, creation, removal, listing, copying and sizing return Futures that complete
 * with a result or fail with a VfsError.
 */
package com.jalretia.lib.vfs;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Future;

import java.util.Iterator;

public interface Directory
{
  String getName();

  AbsolutePath getPath();

  Directory getParent();

  Future<Boolean, VfsError> exists();
  Future<Boolean, VfsError> isReadable();
  Future<Boolean, VfsError> isWriteable();
  Future<Boolean, VfsError> isExecutable();

  Directory resolveDirectory(String name);

  Directory resolveDirectory(RelativePath relativePath);

  File resolveFile(RelativePath relativePath);

  File resolveFile(String name);

  Future<? extends Directory,VfsError> create();

  Future<? extends Directory,VfsError> createRecursive();

  Future<Void,VfsError> removeIfEmpty();

  Future<Void,VfsError> removeRecursive();

  Future<Iterator<Node>, VfsError> iterator();

  Future<Iterator<Directory>, VfsError> directoryIterator();

  Future<Iterator<File>, VfsError> fileIterator();

  Future<WriteInfo,VfsError> copy(Directory destination);

  Future<Boolean,VfsError> isEmpty();

  Future<Void,VfsError> removeContent();

  Future<Long,VfsError> size();
}
