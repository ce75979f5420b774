/*
 * File for the async backend that opens asynchronous-channel streams. It limits concurrent copies
 * with a counter and lock that every AsyncFile shares. copy waits while the counter is at the
 * limit, then increments it and registers the file as listener, and the listener callback
 * decrements it.
 */
package com.jalretia.lib.vfs.asyncfs;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Future;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.MissingReadPermissions;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.niofs.NioFile;

import io.netty.util.concurrent.FutureListener;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AsyncFile extends NioFile implements FutureListener<WriteInfo> {
  private static int mCounter = 0;
  private static Lock mLock = new ReentrantLock();
  public final int MAX_COPY = 100;

  public AsyncFile(ZxVFS vfs, Directory parent, String name) {
    super(vfs, parent, name);
  }

  @Override
  public FileStreamWriter openWriterStream() throws VfsError {
    create().syncAndGet();
    return new AsyncFileStreamWriter(this);
  }

  @Override
  public FileStreamReader openReaderStream() throws VfsError {
    // Checking existence and readability first gives callers FileDoesNotExist or
    // MissingReadPermissions instead of the reader constructor's RuntimeException.
    if(!this.internalExists()) {
      throw new FileDoesNotExist(this.getPath());
    }
    if(!this.isReadable().syncAndGet()) {
      throw new MissingReadPermissions(this.getPath());
    }
    return new AsyncFileStreamReader(this);
  }

  @Override
  public Future<WriteInfo, VfsError> copy(File destination) {
    Future<WriteInfo, VfsError> future;
    mLock.lock();
    try {
      // wait until fewer than MAX_COPY copies are in progress
      while(mCounter >= MAX_COPY) {
        // The lock is released while yielding so that a finishing copy can take it and decrement
        // the counter; holding it would keep this loop spinning.
        mLock.unlock();
        Thread.yield();
        mLock.lock();
      }
      mCounter++;
      future = VfsUtils.copy(this, destination);
      future.addListener(this);
      return future;
    } finally {
      mLock.unlock();
    }
  }

  @Override
  public void operationComplete(io.netty.util.concurrent.Future<WriteInfo> writeInfoFuture) throws Exception {
    mLock.lock();
    try {
      if (writeInfoFuture.isSuccess()) {
        WriteInfo info =  writeInfoFuture.get();
        info.getWrittenLength();
      } else {
        System.out.println("copy failed : " + writeInfoFuture.cause());
      }
      // Runs on both success and failure, so every started copy frees its slot.
      mCounter--;
    } finally {
      mLock.unlock();
    }
  }
}
