/*
 * Counts calls made through the statistics wrappers of a virtual file system and exports them as a
 * keyed container, with one int counter per kind of operation. StatFile, StatDirectory and the
 * stream wrappers share one instance, and each bumps its counter before delegating, so a call is
 * counted even when the inner operation later fails. getContainer may be called at any time for a
 * snapshot, and nothing here resets the counters.
 */
package com.jalretia.lib.vfs.statfs;

import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.vfs.VfsError;

public class FsStatistics {

  /**
   * Keys under which getContainer stores each counter, one per counter field and in the same
   * order.
   */
  public static final String READ_ALL_FILE_CALL = "read_all_file_call";
  public static final String CREATE_FILE_CALL = "create_file_call";
  public static final String REMOVE_FILE_CALL = "remove_file_call";
  public static final String COPY_FILE_CALL = "copy_file_call";
  public static final String RENAME_FILE_CALL = "rename_file_call";
  public static final String FILE_SIZE_CALL = "file_size_call";
  public static final String FILE_WRITE_BUFFER_CALL = "file_write_buffer_call";
  public static final String FILE_TRUNCATE_CALL = "file_truncate_call";
  public static final String FILE_READ_STREAM_CALL = "file_read_stream_call";
  public static final String DIRECTORY_CREATE_CALL = "directory_create_call";
  public static final String DIRECTORY_CREATE_RECURSIVE = "directory_create_recursive";
  public static final String DIRECTORY_REMOVE_IF_EMPTY_CALL = "directory_remove_if_empty_call";
  public static final String DIRECTORY_REMOVE_RECURSIVE_CALL = "directory_remove_recursive_call";
  /**
   * Each counter starts at zero and only ever increments. Past Integer.MAX_VALUE, an int increment
   * wraps to Integer.MIN_VALUE.
   */
  private int mReadAllFileCall = 0;
  private int mCreateFileCall = 0;
  private int mRemoveFileCall = 0;
  private int mCopyFileCall = 0;
  private int mRenamedFileCall = 0;
  private int mFileSizeCall = 0;
  private int mWriteBufferCall = 0;
  private int mTruncateFileCall = 0;
  private int mReadStreamCall = 0;
  private int mDirectoryCreateCall = 0;
  private int mDirectoryCreateRecursive = 0;
  private int mDirectoryRemoveIfEmptyCall = 0;
  private int mDirectoryRemoveRecursiveCall = 0;

  public void incrementReadAllFileCall() {
    mReadAllFileCall++;
  }

  public void incrementCreateFileCall() {
    mCreateFileCall++;
  }

  public void incrementRemoveFileCall() {
    mRemoveFileCall++;
  }

  public void incrementCopyFileCall() {
    mCopyFileCall++;
  }

  public void incrementRenameFileCall() {
    mRenamedFileCall++;
  }

  public void incrementFileSizeCall() {
    mFileSizeCall++;
  }

  /**
   * Because this method declares VfsError, StatFileStreamWriter.write wraps the call in a try and
   * turns a throw into a failed future.
   */
  public void incrementWriteBufferCall() throws VfsError {
    mWriteBufferCall++;
  }

  public void incrementTruncateFileCall() {
    mTruncateFileCall++;
  }

  public void incrementReadStreamCall() {
    mReadStreamCall++;
  }

  public void incrementDirectoryCreateCall() {
    mDirectoryCreateCall ++;
  }

  public void incrementDirectoryCreateRecursive() {
    mDirectoryCreateRecursive += 1;
  }

  /**
   * Called by StatDirectory.removeIfEmpty, and read by getContainer under
   * DIRECTORY_REMOVE_IF_EMPTY_CALL.
   */
  public void incrementDirectoryRemoveIfEmptyDirectory() {
    mDirectoryRemoveIfEmptyCall += 1;
  }

  public void incrementDirectoryRemoveRecursiveCall() {
    mDirectoryRemoveRecursiveCall += 1;
  }

  /**
   * Builds a fresh container on every call and copies each current counter into it, widened from
   * int to long. Later increments therefore leave a container that was already returned unchanged.
   * For example, after three StatFile.readAll calls the key read_all_file_call maps to 3.
   */
  public ContainerImpl getContainer() {
    ContainerImpl container = new ContainerImpl();
    container.putLong(READ_ALL_FILE_CALL, mReadAllFileCall);
    container.putLong(CREATE_FILE_CALL, mCreateFileCall);
    container.putLong(REMOVE_FILE_CALL, mRemoveFileCall);
    container.putLong(COPY_FILE_CALL, mCopyFileCall);
    container.putLong(RENAME_FILE_CALL, mRenamedFileCall);
    container.putLong(FILE_SIZE_CALL, mFileSizeCall);
    container.putLong(FILE_WRITE_BUFFER_CALL, mWriteBufferCall);
    container.putLong(FILE_TRUNCATE_CALL, mTruncateFileCall);
    container.putLong(FILE_READ_STREAM_CALL, mReadStreamCall);
    container.putLong(DIRECTORY_CREATE_CALL, mDirectoryCreateCall);
    container.putLong(DIRECTORY_CREATE_RECURSIVE, mDirectoryCreateRecursive);
    container.putLong(DIRECTORY_REMOVE_IF_EMPTY_CALL, mDirectoryRemoveIfEmptyCall);
    container.putLong(DIRECTORY_REMOVE_RECURSIVE_CALL, mDirectoryRemoveRecursiveCall);
    return container;
  }

}
