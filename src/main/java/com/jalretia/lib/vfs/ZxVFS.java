package com.jalretia.lib.vfs;

/**
 * A VFS represents a single Virtual File System, backed by some service
 * that hosts the data (a local disk, a remote service, ...).
 */
public interface ZxVFS {
  /**
   * Paths use "/" regardless of the host platform.
   */
  public final static String PATH_SEPARATOR = "/";
  public final static char PATH_SEPARATOR_CHAR = '/';
  public final static String DOUBLE_SEPATOR = "//";
  /**
   * Names containing the NUL character are not allowed.
   */
  public final static char[] ILLEGAL_CHARACTERS = {'\0'};

  public Directory getRoot();

  /**
   * Return the number of bytes available on the backend.
   *
   * @return A long value containing the number of free bytes
   */
  public long getAvailableSpace();

  public boolean hasReadCapability();

  public boolean hasWriteCapability();
}
