/*
 * Writes data to a file by filling a sibling <name>.tmp, closing it and renaming it to the target
 * name, creating parent directories as needed; it can also remove the target. The stream variant
 * copies in chunks through one reusable heap buffer and can go through GzippedInputStream first.
 * The byte-array variant writes a single buffer and flags whether the file is new. Every step
 * blocks.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.backup.v2.WriteInfoImpl;
import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class LegacyBackupStoreWriter
{
  private final File mFile;

  public LegacyBackupStoreWriter(
      File file
  )
  {
    mFile = file;
  }

  public Future<WriteInfo, VfsError> writeCompressed(
      InputStream inputStream,
      int chunkSize
  )
  {
    GzippedInputStream gzippedInputStream = new GzippedInputStream(inputStream);
    return write(gzippedInputStream, chunkSize);
  }

  /**
   * The reported size is the sum of the lengths the writer reports for each chunk. The input
   * stream is closed in every case, including on failure.
   */
  public Future<WriteInfo, VfsError> write(
      InputStream inputStream,
      int chunkSize
  )
  {
    Promise<WriteInfo, VfsError> promise = new VfsPromise<WriteInfo>();
    ByteBuf chunk = Unpooled.buffer(chunkSize);
    FileStreamWriter streamWriter = null;

    try
    {
      File tmpFile = getTmpFile();
      tmpFile.remove().syncAndGet();
      streamWriter = tmpFile.openWriterStream();

      // Reads straight into the backing array, which exists because Unpooled.buffer allocates on
      // the heap.
      int data = inputStream.read(chunk.array());
      long size = 0;
      while (data != -1)
      {
        // The array was filled outside the ByteBuf API, so the indices are set by hand: reader at
        // 0 and writer at the count read. A 4096-byte buffer that received 100 bytes exposes
        // exactly those 100.
        chunk.resetReaderIndex();
        chunk.writerIndex(data);
        Future<WriteInfo, VfsError> tmpPromise = streamWriter.write(chunk);
        size += tmpPromise.syncAndGet().getWrittenLength();
        data = inputStream.read(chunk.array());
      }
      // Closing before the rename flushes the temp file, and clearing the reference stops the
      // finally block from closing it a second time.
      streamWriter.close();
      streamWriter = null;
      // rename takes only a name, so the file stays in the parent that getTmpFile created.
      tmpFile.rename(mFile.getName()).syncAndGet();
      promise.setSuccess(new WriteInfoImpl(size));
    }
    catch (IOException e)
    {
      promise.setFailure(new VfsError(e));
    }
    catch (VfsError vfsError)
    {
      promise.setFailure(vfsError);
    }
    finally
    {
      if (streamWriter != null)
      {
        streamWriter.close();
      }
      IOUtils.closeQuietly(inputStream);
    }

    return promise;
  }

  public Future<WriteInfo, VfsError> writeNewFile(
      byte[] bytes
  )
  {
    return write(bytes, true);
  }

  public Future<WriteInfo, VfsError> write(
      byte[] bytes
  )
  {
    return write(bytes, false);
  }

  private Future<WriteInfo, VfsError> write(
      byte[] bytes,
      final boolean isNewFile
  )
  {
    Promise<WriteInfo, VfsError> promise;
    FileStreamWriter streamWriter = null;
    try
    {
      File tmpFile = getTmpFile();
      // A temp file left by a failed write is cleared, as the writer keeps existing content.
      tmpFile.remove().syncAndGet();
      streamWriter = tmpFile.openWriterStream();
      promise = writeBytes(streamWriter, bytes, isNewFile);
      promise.syncAndGet();
      streamWriter.close();
      streamWriter = null;
      tmpFile.rename(mFile.getName()).syncAndGet();
    }
    catch (VfsError e)
    {
      promise = new VfsPromise<WriteInfo>();
      promise.setFailure(e);
    }
    finally
    {
      if (streamWriter != null)
      {
        streamWriter.close();
      }
    }

    return promise;
  }

  /**
   * A missing file is logged and still reported as success with length 0.
   */
  public Future<WriteInfo, VfsError> remove()
  {
    Promise<WriteInfo, VfsError> promise;
    promise = new VfsPromise<WriteInfo>();
    try
    {
      if (!mFile.exists().syncAndGet())
      {
        ZELog.backup.warn("File " + mFile.getPath().getName() + " doesn't exist.");
        promise.setSuccess(new WriteInfoImpl(0));
        return promise;
      }
      mFile.remove();
      promise.setSuccess(new WriteInfoImpl(0));
    }
    catch (VfsError e)
    {
      promise.setFailure(e);
    }
    return promise;
  }

  /**
   * The buffer is sized to the array exactly. The reported length is bytes.length together with
   * the isNewFile flag, not a count returned by the stream.
   */
  private Promise<WriteInfo, VfsError> writeBytes(
      FileStreamWriter stream,
      byte[] bytes,
      final boolean isNewFile
  )
  {
    ByteBuf buffer = Unpooled.buffer(bytes.length);
    Promise<WriteInfo, VfsError> promise = new VfsPromise<WriteInfo>();

    buffer.writeBytes(bytes);
    try
    {
      stream.write(buffer).syncAndGet();
      promise.setSuccess(
          new WriteInfoImpl(bytes.length, isNewFile)
          {
          }
      );
    }
    catch (VfsError e)
    {
      promise.setFailure(e);
    }

    return promise;
  }

  /**
   * Creating the parent here is what lets the first write into a fresh directory work; for
   * example, server/backup_x is written through server/backup_x.tmp.
   */
  private File getTmpFile() throws VfsError
  {
    Directory parentDirectory = (Directory) mFile.getParent().createRecursive().syncAndGet();
    return parentDirectory.resolveFile(mFile.getName() + ".tmp");
  }
}
