/*
 * Appends JSON objects as CRLF-terminated lines to one file and keeps the line count bounded by
 * dropping the oldest lines in batches. On the first append the existing lines are counted. Once
 * the count reaches mMaxSize + mRotationSize, rotate() finds the byte offset where entry
 * mRotationSize starts, moves everything after it to offset 0 and truncates the file. append() and
 * close() share mLock; the private helpers take no lock and are called only from inside append().
 * The file is opened lazily and stays open until close().
 */
package com.jalretia.core.oplog.json.writer;

import com.jalretia.lib.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public class JsonAppenderRotationImpl implements JsonAppender {

  /**
   * Entries end with CRLF, but counting and locating entries look only at the '\n' byte, so each
   * entry contributes exactly one marker.
   */
  private final static byte[] NEWLINE = new byte[]{'\r', '\n'};

  private final File    mFile;
  private final int     mMaxSize;
  private final int     mRotationSize;
  private final ReentrantLock mLock;

  /**
   * Stays false until the first append has scanned the file, so lines written before this object
   * existed are counted once.
   */
  private boolean mEntriesCounted;
  private int mCurrentEntries;
  /**
   * Opened by assertStream() in "rwd" mode, so every content write reaches the storage device
   * synchronously.
   */
  private RandomAccessFile mRandomAccessFile;

  public JsonAppenderRotationImpl(@NotNull File f, int maxSize, int rotateSize) {
    mFile = f;
    mMaxSize = maxSize;
    mRotationSize = rotateSize;
    mCurrentEntries = 0;
    mEntriesCounted = false;
    mLock = new ReentrantLock();
  }

  @Override
  public void close() {
    mLock.lock();
    try {
      IOUtils.closeQuietly(mRandomAccessFile);
    } finally {
      mLock.unlock();
    }
  }


  /**
   * Counts '\n' bytes over the whole file in 4 KiB reads. This matches the entry count only while
   * no entry's text contains a raw newline. It leaves the file pointer at the end.
   */
  private int countEntries() throws IOException {
    int entriesCounter = 0;
    byte[] buff = new byte[4096];
    assertStream();
    mRandomAccessFile.seek(0L);
    while (true) {
      int read = mRandomAccessFile.read(buff);
      if (read == -1) {
        break;
      }
      for (read--; read >= 0; read--) {
        if (buff[read] == '\n') {
          entriesCounter++;
        }
      }
    }
    return entriesCounter;
  }

  private void assertStream() throws FileNotFoundException {
    if (mRandomAccessFile == null) {
      mRandomAccessFile = new RandomAccessFile(mFile, "rwd");
    }
  }

  /**
   * Returns the byte offset where entry number index (0-based) starts, which is just after the
   * index-th '\n'. For "a\r\nbb\r\n" and index 2, the newlines sit at offsets 2 and 6, so 7 is
   * returned. Index 0 returns 0, and an index beyond the last newline returns the file length.
   */
  private long positionOfEntry(int index) throws IOException {
    int currentIndex = 0;
    long currentPosition = 0;
    byte[] buff = new byte[4096];
    assertStream();
    mRandomAccessFile.seek(0L);
    while (currentIndex != index) {
      int read = mRandomAccessFile.read(buff);
      if (read == -1) {
        break;
      }
      for (int buffIdx = 0; buffIdx < read; buffIdx++) {
        if (buff[buffIdx] == '\n') {
          currentIndex++;
          if (currentIndex == index) {
            return currentPosition + buffIdx + 1;
          }
        }
      }
      // Added only after the whole chunk is scanned, so buffIdx above is relative to this chunk's
      // start.
      currentPosition += read;
    }
    return currentPosition;
  }

  private int maxSafeBufferSizeForRotationToAvoidOverlappig() {
    return 4 * mRotationSize;
  }

  /**
   * Shifts the bytes from the start of entry mRotationSize to the end down to offset 0, one chunk
   * at a time, dropping the oldest mRotationSize entries. Each read starts at or past the end of
   * what has already been written, so moved data never overwrites unread bytes.
   */
  private void rotate() throws IOException {
    assertStream();
    byte[] buff = new byte[maxSafeBufferSizeForRotationToAvoidOverlappig()];
    long rotateSincePosition = positionOfEntry(mRotationSize);

    long currentPosition = 0;
    while (true) {
      mRandomAccessFile.seek(rotateSincePosition + currentPosition);
      int read = mRandomAccessFile.read(buff);
      if (read == -1) {
        break;
      }
      mRandomAccessFile.seek(currentPosition);
      mRandomAccessFile.write(buff, 0, read);
      currentPosition += read;
    }
    // Without this truncation, the tail of the old content would remain after the moved bytes.
    mRandomAccessFile.setLength(currentPosition);
  }

  @Override
  public void append(JSONObject json) throws IOException {
    mLock.lock();
    try {
      assertStream();
      if (!mEntriesCounted) {
        mEntriesCounted = true;
        mCurrentEntries = countEntries();
      }
      // With the defaults 1024 and 256, the append that finds 1280 entries first drops 256 of them
      // and then writes one, leaving 1025.
      if (mCurrentEntries >= (mMaxSize + mRotationSize)) {
        rotate();
        mCurrentEntries -= mRotationSize;
      }
      // Seeking to the length on every append keeps writes at the end, even after countEntries()
      // or rotate() moved the pointer.
      mRandomAccessFile.seek(mRandomAccessFile.length());
      mRandomAccessFile.write(json.toString().getBytes("UTF-8"));
      mRandomAccessFile.write(NEWLINE);
      mCurrentEntries++;
    } finally {
      mLock.unlock();
    }
  }
}
