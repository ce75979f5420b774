/*
 * Static helpers for the virtual file system. Each helper blocks on the asynchronous VFS calls
 * with syncAndGet and returns a future that is already completed. Directory copy walks the tree
 * and sends each file to the stream copy. The stream copy opens a reader and a writer, optionally
 * wraps the writer to compute digests, and moves fixed-size chunks until a read yields nothing.
 * Other helpers check the gzip header, dump a tree as indented text, close streams while ignoring
 * errors, and read a whole file by chaining read callbacks.
 */
package com.jalretia.lib.vfs;

import com.hazelcast.util.Base64;
import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.backup.v2.WriteInfoImpl;
import com.jalretia.lib.Future;
import com.jalretia.lib.FutureListener;
import com.jalretia.lib.Promise;
import com.jalretia.lib.activities.ActivityManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

public class VfsUtils {
  /**
   * Capacity of the one buffer reused for every read and write round in the stream copy, so each
   * round moves at most 4096 bytes.
   */
  private static final int CHUNK_SIZE = 4096;
  private static ActivityManager sActivityManager;
  static {
    sActivityManager = new ActivityManager();
  }

  /**
   * Compares the first two bytes, read as a little-endian 16-bit value, with the gzip magic
   * number. An empty stream gives -1 from both reads, the OR yields -1, and that never matches.
   * The stream is always closed, even when the result is true.
   */
  public static boolean isGzipped(InputStream in) throws IOException {
    try {
      int magic = in.read() | (in.read() << 8);
      return magic == GZIPInputStream.GZIP_MAGIC;
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  /**
   * Renders the tree on new lines: the directory name with a slash, then its files, then its
   * subdirectories recursively. Each level adds one space of indent. A missing directory yields an
   * empty string.
   */
  public static String printDir(Directory dir, String tab) throws Throwable {
    if(!dir.exists().syncAndGet()) {
      return "";
    }
    StringBuilder builder = new StringBuilder();
    builder.append("\n"+tab);
    builder.append(dir.getName());
    builder.append("/");
    Iterator<File> files = dir.fileIterator().syncAndGet();
    while(files.hasNext()) {
      File f = files.next();
      builder.append(printFile(f, tab + " "));
    }
    Iterator<Directory> dirs = dir.directoryIterator().syncAndGet();
    while(dirs.hasNext()) {
      Directory dd = dirs.next();
      builder.append(printDir(dd, tab + " "));
    }
    return builder.toString();
  }

  /**
   * Prints the file name and, when the file is not empty, the Base64 of its whole contents on the
   * next line at the same indent.
   */
  public static String printFile(File file, String tab) throws Throwable {
    if(!file.exists().syncAndGet()) {
      return "";
    }
    StringBuilder builder = new StringBuilder();
    builder.append("\n");
    builder.append(tab);
    builder.append(file.getName());
    if(file.size().syncAndGet() > 0) {
      byte[] array = file.readAll().get();
      builder.append("\n");
      builder.append(tab);
      builder.append(new String(Base64.encode(array)));
    }
    return builder.toString();
  }

  /**
   * Creates the destination, then copies subdirectories recursively and then files, one at a time,
   * adding up their written lengths. The first VfsError stops the walk and becomes the failure
   * result. Items copied before it stay in place.
   */
  public static Future<WriteInfo, VfsError> copy(Directory source, Directory destination) {
    Promise<WriteInfo, VfsError> sync = new Promise<>(VfsError.class);
    Future<WriteInfo, VfsError> promise;
    long size = 0;
    try {
      destination.createRecursive().syncAndGet();
      Iterator<Directory> directories = source.directoryIterator().syncAndGet();
      while(directories.hasNext()) {
        Directory subDirectory = directories.next();
        promise = copy(
            subDirectory,
            destination.resolveDirectory(subDirectory.getName())
        );
        size += promise.syncAndGet().getWrittenLength();
      }
      Iterator<File> files = source.fileIterator().syncAndGet();
      while(files.hasNext()) {
        File file = files.next();
        promise = copy(
            file,
            destination.resolveFile(file.getName())
        );
        size += promise.syncAndGet().getWrittenLength();
      }
    } catch (VfsError vfsError) {
      return sync.setFailure(vfsError);
    }
    return sync.setSuccess(new WriteInfoImpl(size));
  }

  public static Future<WriteInfo, VfsError> copy(final File source, final File destination) {
    return copy(source, destination, false);
  }

  public static Future<WriteInfo, VfsError> copyGetDigest(final File source, final File destination) {
    return copy(source, destination, true);
  }

  private static Future<WriteInfo, VfsError>  copy(final File source, final File destination, boolean getDigest) {
    FileStreamReader reader;
    try {
      reader = source.openReaderStream();
      return copy(reader, destination, getDigest);
    } catch (VfsError e) {
      return new VfsPromise<WriteInfo>().setFailure(e);
    }
  }

  public static Future<WriteInfo, VfsError> copy(final FileStreamReader reader, final File destination) {
    return copy(reader, destination, false);
  }

  /**
   * With getDigest, the writer is wrapped so that SHA-256 and SHA-1 are computed over the written
   * bytes. If setup throws a VfsError, the reader is closed here, because the chunk copy that
   * would otherwise close it is never reached.
   */
  public static Future<WriteInfo, VfsError> copy(final FileStreamReader reader, final File destination, boolean getDigest) {
    final Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
    FileStreamWriter writerStream = null;
    try {
      destination.getParent().createRecursive().syncAndGet();
      writerStream = destination.openWriterStream();
      if(getDigest) {
        MessageDigest sha256;
        MessageDigest sha1;
        try {
          sha256 = MessageDigest.getInstance("SHA-256");
          sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
          return promise.setFailure(e);
        }
        writerStream = new FileStreamWriterDigestCalculator(writerStream, sha256, sha1);
      }
    } catch (VfsError vfsError) {
      closeQuietly(reader);
      return promise.setFailure(vfsError);
    }
    return copy(reader, writerStream);
  }

  /**
   * Reads a chunk and writes it, repeating until a read leaves the writer index at 0, the reader's
   * end-of-data signal. The finally block closes both streams after the explicit close too, and
   * closeQuietly swallows any VfsError from that second close.
   */
  public static Future<WriteInfo, VfsError> copy(final FileStreamReader reader, final FileStreamWriter writer) {
    final Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
    IoStats stats;
    WriteInfo writeInfo = null;
    long sum = 0, tmp;
    ByteBuf buffer = Unpooled.buffer(CHUNK_SIZE);
    try {
      reader.read(buffer).syncAndGet();
      while(buffer.writerIndex() > 0) {
        writeInfo = writer.write(buffer).syncAndGet();
        tmp = writeInfo.getWrittenLength();
        sum += tmp;
        reader.read(buffer).syncAndGet();
      }
      // A digest writer's result carries the size that close reports plus both digests. Otherwise
      // the larger of the reported size and the summed write lengths is used, e.g. reported 0 and
      // summed 10000 gives 10000.
      stats = writer.close().syncAndGet();
      if(writer instanceof FileStreamWriterDigestCalculator) {
        writeInfo = new WriteInfoImpl(stats.size(), true,
            ((FileStreamWriterDigestCalculator)writer).digest(),
            ((FileStreamWriterDigestCalculator)writer).legacyDigest());
      } else {
        writeInfo = new WriteInfoImpl(stats.size() > sum ? stats.size() : sum);
      }
      return promise.setSuccess(writeInfo);
    } catch (VfsError vfsError) {
      return promise.setFailure(vfsError);
    } finally{
      closeQuietly(reader);
      closeQuietly(writer);
    }
  }

  /**
   * Null is a no-op and close errors are discarded, so cleanup paths keep their original outcome.
   */
  public static void closeQuietly(FileStreamReader reader) {
    if(reader != null) {
      try {
        reader.close().syncAndGet();
      } catch (VfsError e) {}
    }
  }

  public static void closeQuietly(FileStreamWriter writer) {
    if(writer != null) {
      try {
        writer.close().syncAndGet();
      } catch (VfsError e) {}
    }
  }

  /**
   * Each completed read appends its chunk to the result buffer, and the same listener then issues
   * the next read. This repeats until a read returns no bytes. The chunk buffer's capacity is the
   * file size, so an unchanged file takes one full read plus one empty read.
   */
  public static Future<byte[], VfsError> readAll(File file) {
    final Promise<byte[], VfsError> promise = new VfsPromise<>();
    final Long size;
    final FileStreamReader streamReader;
    try {
      size = file.size().syncAndGet();
      streamReader = file.openReaderStream();
    } catch (VfsError err) {
      return promise.setFailure(err);
    }
    final ByteBuf tmpBuffer = Unpooled.buffer(size.intValue());
    final ByteBuf buffer = Unpooled.buffer(size.intValue());
    streamReader.read(tmpBuffer).addListener(
        new FutureListener<Void, VfsError>() {
          @Override
          public void operationComplete(com.jalretia.lib.Future<Void, VfsError> future)
              throws Exception {
            if(!future.isSuccess()) {
              closeQuietly(streamReader);
              try {
                promise.setFailure(future.cause());
              } catch (Exception e) {
                promise.setFailure(new VfsError(e));
              }
            } else if(tmpBuffer.writerIndex() == 0) {
              closeQuietly(streamReader);
              // Copies only the filled region, so the array length equals the bytes read.
              promise.setSuccess(buffer.copy(0, buffer.writerIndex()).array());
            } else {
              buffer.writeBytes(tmpBuffer);
              streamReader.read(tmpBuffer).addListener(this);
            }
          }
        });
    return promise;
  }
}
