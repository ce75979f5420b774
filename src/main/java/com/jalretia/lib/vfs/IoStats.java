package com.jalretia.lib.vfs;

/**
 * Immutable byte count reported when a stream closes.
 */
public class IoStats {

  private final long mSize;

  public IoStats(long size) {
    mSize = size;
  }

  public long size() {
    return mSize;
  }

}
