/*
 * Represents one regular file of the NIO-backed file system as a parent directory plus a name,
 * resolved once into a java.nio Path. Queries and changes such as size, exists, create, remove,
 * rename and readAll run synchronously and return completed VfsPromise futures. The open methods
 * hand out NioFileStreamReader and NioFileStreamWriter instances, which reopen the file by its
 * path. Writers are opened only after create has ensured the file exists, and readers only after
 * existence and read access are checked. An unparsable path leaves mFileName null, which the
 * existence and access checks treat as absent.
 */
package com.jalretia.lib.vfs.niofs;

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
import com.jalretia.lib.vfs.MissingReadPermissions;
import com.jalretia.lib.vfs.OutputStreamFileWriterWrapper;
import com.jalretia.lib.vfs.StreamWrapper;
import com.jalretia.lib.vfs.StubStreamWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.ZxVFS;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class NioFile implements File {
  private final ZxVFS mVfs;
  private final Directory mParent;
  private final String mName;

  /**
   * Null when parent path plus name is not a valid platform path; assigned only in the
   * constructor.
   */
  protected Path mFileName;
  /**
   * Starts as a StubStreamWrapper and is replaced through setStreamWrapper.
   */
  private StreamWrapper mStreamWrapper;

  public NioFile(final ZxVFS vfs, final Directory parent, final String name) {
    mVfs = vfs;
    mParent = parent;
    mName = name;
    mFileName = null;
    mStreamWrapper = new StubStreamWrapper();

    try {
      // InvalidPathException is swallowed so construction never fails on a bad name; callers see
      // it instead as exists, isReadable and isWriteable returning false.
      mFileName = Paths.get(mParent.getPath().addChild(mName).toString());
    } catch (final InvalidPathException ignored) {
    }
  }

  /**
   * Closes quietly: null is skipped and an IOException from close is dropped, so cleanup in
   * finally blocks cannot replace the outcome already stored in a promise.
   */
  public static void internalClose(final Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (final IOException ignored) {
    }
  }

  @Override public Future<byte[], VfsError> readAll() {
    final Promise<byte[], VfsError> promise = new VfsPromise<>();
    RandomAccessFile mFile = null;
    try {
      mFile = new RandomAccessFile(mFileName.toString(), "r");

      // The length comes from size(), which opens the file separately; Unpooled.buffer gives a
      // heap buffer whose backing array readFully fills directly and which is then returned as the
      // result.
      final ByteBuf buffer = Unpooled.buffer(size().syncAndGet().intValue());
      // If the file shrank after size was taken, readFully throws EOFException, which the general
      // catch below turns into a failure.
      mFile.readFully(buffer.array());

      promise.setSuccess(buffer.array());
    } catch (final FileNotFoundException e) {
      promise.setFailure(e);
      return promise;
    } catch (final Exception ex) {
      promise.setFailure(ex);
      return promise;
    } finally {
      internalClose(mFile);
    }
    return promise;
  }

  @Override public Future<Boolean, VfsError> isReadable() {
    return new VfsPromise<Boolean>()
      .setSuccess(mFileName != null && Files.isReadable(mFileName));
  }

  @Override public Future<Boolean, VfsError> isWriteable() {
    return new VfsPromise<Boolean>()
      .setSuccess(mFileName != null && Files.isWritable(mFileName));
  }

  @Override
  public FileStreamWriter openWriterStream() throws VfsError {
    // create opens the file read-write and closes it again, so a missing file is created empty and
    // an existing one is left unchanged before the writer reopens it.
    create().syncAndGet();
    return new NioFileStreamWriter(this);
  }

  @Override
  public FileStreamReader openReaderStream() throws VfsError {
    // Both checks run before the reader is built because NioFileStreamReader turns a missing file
    // into an unchecked RuntimeException; this way callers get FileDoesNotExist or
    // MissingReadPermissions.
    if (!internalExists()) {
      throw new FileDoesNotExist(getPath());
    }
    if (!isReadable().syncAndGet()) {
      throw new MissingReadPermissions(getPath());
    }
    return new NioFileStreamReader(this);
  }

  protected boolean internalExists() {
    return mFileName != null && Files.exists(mFileName);
  }

  @Override public Future<Long, VfsError> size() {
    final Promise<Long, VfsError> promise = new VfsPromise<>();
    // A missing file or unparsable path fails here with FileDoesNotExist rather than with a
    // generic VfsError from the open below.
    if (!internalExists()) {
      promise.setFailure(new FileDoesNotExist(getPath()));
      return promise;
    }
    RandomAccessFile mFile = null;
    try {
      mFile = new RandomAccessFile(mFileName.toString(), "r");
      final FileChannel channel = mFile.getChannel();
      // The channel reports the current length in bytes, e.g. 0 for a file create has just made.
      promise.setSuccess(channel.size());
    } catch (final IOException e) {
      promise.setFailure(new VfsError(e));
      return promise;
    } finally {
      internalClose(mFile);
    }
    return promise;
  }

  @Override public String getName() {
    return mName;
  }

  @Override public AbsolutePath getPath() {
    // Rebuilt from the parent on each call rather than taken from mFileName, so it works even when
    // the path could not be parsed.
    return mParent.getPath().addChild(mName);
  }

  @Override public Future<File, VfsError> create() {
    final Promise<File, VfsError> promise = new VfsPromise<>();
    // A missing parent directory is reported as DirectoryDoesNotExist instead of an I/O error.
    // With a null mFileName the check is skipped and the open below throws NullPointerException,
    // which the catch-all turns into a VfsError.
    if (mFileName != null && !Files.exists(mFileName.getParent())) {
      return promise.setFailure(new DirectoryDoesNotExist(getPath().getParent()));
    }

    RandomAccessFile mFile = null;
    try {
      // Read-write mode creates the file if absent and keeps existing contents; the handle is
      // needed only for that side effect and is closed in finally.
      mFile = new RandomAccessFile(mFileName.toString(), "rw");
      promise.setSuccess(this);
    } catch (final Exception e) {
      promise.setFailure(new VfsError(e));
      return promise;
    } finally {
      internalClose(mFile);
    }
    return promise;
  }

  @Override public Future<Void, VfsError> remove() {
    final Promise<Void, VfsError> promise = new VfsPromise<>();
    // Removing a file that is already absent still succeeds, so repeated remove calls are
    // harmless.
    if (internalExists()) {
      try {
        Files.delete(mFileName);
        promise.setSuccess(null);
      } catch (final IOException e) {
        promise.setFailure(new VfsError(e));
      }
    } else {
      promise.setSuccess(null);
    }
    return promise;
  }

  @Override public Future<WriteInfo, VfsError> copy(final File destination) {
    return VfsUtils.copy(this, destination);
  }

  @Override public Future<Void, VfsError> rename(final String name) {
    final Promise<Void, VfsError> promise = new VfsPromise<>();
    try {
      // The new name goes in the same parent directory, and REPLACE_EXISTING overwrites any file
      // already there; this object keeps its old name and path afterwards.
      final Path newFile = Paths.get(getParent().getPath().addChild(name).toString());
      // With no parsed path there is nothing to move, yet the rename still reports success.
      if (mFileName != null) {
        Files.move(mFileName, newFile, StandardCopyOption.REPLACE_EXISTING);
      }
      promise.setSuccess(null);
    } catch (final InvalidPathException e) {
      promise.setFailure(e);
    } catch (final IOException e) {
      promise.setFailure(new VfsError(e));
    }
    return promise;
  }

  @Override public OutputStreamFileWriterWrapper openOutputStreamWrapper() throws VfsError {
    return new OutputStreamFileWriterWrapper(openWriterStream());
  }

  @Override
  public OutputStreamFileWriterWrapper openOutputStreamWrapper(final long filePosition)
    throws VfsError {
    final FileStreamWriter stream = openWriterStream();
    // The writer starts at offset 0; seeking before wrapping makes the stream write from
    // filePosition, overwriting rather than truncating what lies beyond it.
    stream.seek(filePosition).syncAndGet();

    return new OutputStreamFileWriterWrapper(stream);
  }

  @Override public InputStreamFileReaderWrapper openInputStreamWrapper() throws VfsError {
    return new InputStreamFileReaderWrapper(openReaderStream());
  }

  @Override public File setStreamWrapper(final StreamWrapper streamWrapper) {
    mStreamWrapper = streamWrapper;
    return this;
  }

  @Override public Future<Boolean, VfsError> exists() {
    return new VfsPromise<Boolean>()
      .setSuccess(mFileName != null && Files.exists(mFileName));
  }

  @Override public Directory getParent() {
    return mParent;
  }

  @Override public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final NioFile that = (NioFile) o;

    try {
      // Identical paths compare equal without touching the disk; otherwise the file system decides
      // whether both name one file, and an I/O error such as a missing file yields false.
      return mFileName != null && Files.isSameFile(mFileName, that.mFileName);
    } catch (final IOException e) {
      return false;
    }
  }

  @Override public int hashCode() {
    if (this.mFileName != null) {
      return this.mFileName.hashCode();
    } else {
      return 0;
    }
  }
}
