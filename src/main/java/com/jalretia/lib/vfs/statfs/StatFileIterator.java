/*
 * Iterates over files and wraps each element as a StatFile that shares one FsStatistics, so files
 * reached by iteration are counted. hasNext and remove pass straight through.
 */
package com.jalretia.lib.vfs.statfs;

import com.jalretia.lib.vfs.File;

import java.util.Iterator;

public class StatFileIterator implements Iterator<File> {

  private final Iterator<File> mFileIterator;
  private final FsStatistics mFsStatistics;

  public StatFileIterator(Iterator<File> fileIterator, FsStatistics fsStatistics) {
    mFileIterator = fileIterator;
    mFsStatistics = fsStatistics;
  }

  @Override
  public boolean hasNext() {
    return mFileIterator.hasNext();
  }

  @Override
  public File next() {
    // A fresh wrapper is built on each call.
    return new StatFile(mFileIterator.next(), mFsStatistics);
  }

  @Override
  public void remove() {
    mFileIterator.remove();
  }
}
