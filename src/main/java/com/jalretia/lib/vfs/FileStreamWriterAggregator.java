/*
 * Sends each writer operation to every writer in the collection and joins the returned Futures
 * with a FutureListenerAggregator. The combined Future succeeds only after every writer has
 * succeeded, and it fails with the first failure reported. Each composer just returns the newest
 * result, so on success the value is that of whichever writer finished last, not a sum.
 */
package com.jalretia.lib.vfs;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;

import io.netty.buffer.ByteBuf;

import java.util.Collection;

public class FileStreamWriterAggregator implements FileStreamWriter
{
  private final Collection<FileStreamWriter> mFileStreamWriters;

  public FileStreamWriterAggregator(Collection<FileStreamWriter> fileStreamWriters)
  {
    // The collection is kept by reference, so later changes to it affect later calls.
    mFileStreamWriters = fileStreamWriters;
  }

  @Override
  public Future<WriteInfo, VfsError> write(ByteBuf buffer)
  {
    Promise<WriteInfo, VfsError> future = new VfsPromise<>();

    FutureListenerAggregator<WriteInfo, WriteInfo, VfsError> futureListenerAggregator;
    futureListenerAggregator = new FutureListenerAggregator<>(
      future, new FutureListenerAggregator.PromiseComposer<WriteInfo, WriteInfo>()
    {
      @Override
      public WriteInfo addResult(WriteInfo result)
      {
        return result;
      }
    });

    for (FileStreamWriter fileStreamWriter : mFileStreamWriters)
    {
      // The same buffer object is handed to each writer in iteration order, and each write is
      // started without waiting for the previous one.
      futureListenerAggregator.waitFuture(fileStreamWriter.write(buffer));
    }

    // Completes the promise now if every write has already finished, or otherwise when the last
    // pending one does. An empty collection succeeds with null.
    return futureListenerAggregator.done();
  }

  @Override
  public Future<Null, VfsError> truncate(long length)
  {
    Promise<Null, VfsError> future = new VfsPromise<>();

    FutureListenerAggregator<Null, Null, VfsError> futureListenerAggregator;
    futureListenerAggregator = new FutureListenerAggregator<>(
      future, new FutureListenerAggregator.PromiseComposer<Null, Null>()
    {
      @Override
      public Null addResult(Null result)
      {
        return result;
      }
    });

    for (FileStreamWriter fileStreamWriter : mFileStreamWriters)
    {
      // A failure does not stop the loop, because it only settles the shared promise, so every
      // writer is still asked to truncate.
      futureListenerAggregator.waitFuture(fileStreamWriter.truncate(length));
    }

    return futureListenerAggregator.done();
  }

  @Override
  public Future<Null, VfsError> seek(long offset)
  {
    Promise<Null, VfsError> future = new VfsPromise<>();

    FutureListenerAggregator<Null, Null, VfsError> futureListenerAggregator;
    futureListenerAggregator = new FutureListenerAggregator<>(
      future, new FutureListenerAggregator.PromiseComposer<Null, Null>()
    {
      @Override
      public Null addResult(Null result)
      {
        return result;
      }
    });

    for (FileStreamWriter fileStreamWriter : mFileStreamWriters)
    {
      // As with truncate, every writer receives the seek, even after an earlier one has failed.
      futureListenerAggregator.waitFuture(fileStreamWriter.seek(offset));
    }

    return futureListenerAggregator.done();
  }

  @Override
  public Future<IoStats, VfsError> close()
  {
    Promise<IoStats, VfsError> future = new VfsPromise<>();

    FutureListenerAggregator<IoStats, IoStats, VfsError> futureListenerAggregator;
    futureListenerAggregator = new FutureListenerAggregator<>(
      future, new FutureListenerAggregator.PromiseComposer<IoStats, IoStats>()
    {
      @Override
      public IoStats addResult(IoStats result)
      {
        return result;
      }
    });

    for (FileStreamWriter fileStreamWriter : mFileStreamWriters)
    {
      // Every writer's close is requested even if another close has already failed, so no
      // underlying stream is skipped.
      futureListenerAggregator.waitFuture(fileStreamWriter.close());
    }

    return futureListenerAggregator.done();
  }
}
