/*
 * Iterates over directories and wraps each element as a StatDirectory that shares one
 * FsStatistics, so directories reached by iteration are counted too. hasNext and remove pass
 * straight through.
 */
package com.jalretia.lib.vfs.statfs;

import com.jalretia.lib.vfs.Directory;

import java.util.Iterator;

public class StatDirectoryIterator implements Iterator<Directory> {

  private final Iterator<Directory> mDirectoryIterator;
  private final FsStatistics mFsStatistics;

  public StatDirectoryIterator(Iterator<Directory> directoryIterator, FsStatistics fsStatistics) {
    mDirectoryIterator = directoryIterator;
    mFsStatistics = fsStatistics;
  }

  @Override
  public boolean hasNext() {
    return mDirectoryIterator.hasNext();
  }

  @Override
  public Directory next() {
    // A new wrapper is built on each call, around whatever the inner iterator returns.
    return new StatDirectory(mDirectoryIterator.next(), mFsStatistics);
  }

  @Override
  public void remove() {
    mDirectoryIterator.remove();
  }
}
