/*
 * Runs one timed file-system operation from the command line against one of three virtual file
 * system back ends, rooted at a given path. main reads the back end, the operation, the root path
 * and optional SOURCE/PARAMINT pairs. It builds one instance holding the chosen file system, calls
 * one exec method and prints the time the shared Chronometer has summed. Every exec method works
 * under fixed subdirectories of the root ("sourceFiles", "destinationFiles", "sourceDirectories",
 * "destinationDirectories") and brackets the measured step between startChrono and stopChrono.
 * Delete and write first run a copy or a read to prepare their input, and the chronometer keeps
 * adding across those calls unless it is restarted.
 */
package com.jalretia.utils.benchmark;

import com.google.inject.Injector;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.asyncfs.AsyncFS;
import com.jalretia.lib.vfs.blockingfs.BlockingFS;
import com.jalretia.lib.vfs.niofs.NioFS;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class BenchmarkVFS {
  private static Injector sInjector;
  /**
   * Value of PARAMINT, or -1 when it is not given; execRead turns -1 into 1 and uses the value as
   * the read buffer's capacity in bytes.
   */
  private Integer mValue;
  /**
   * Name of the file or directory inside the source and destination subdirectories; it stays
   * "undefined" when no SOURCE pair is given.
   */
  private String mSource;
  private Chronometer mChronometer = new Chronometer();
  private ZxVFS mVirtualFileSystem;
  /**
   * Copies of the chunks read while storing is enabled, kept in read order so execWrite can replay
   * them in the same order.
   */
  private List<ByteBuf> mDataRead = new ArrayList<>();

  private BenchmarkVFS(ZxVFS virtualFileSystem, String source, Integer parameterInteger) {
    mVirtualFileSystem = virtualFileSystem;
    mSource = source;
    mValue = parameterInteger;
  }

  public static void main(String[] args) throws Exception {

    if (args.length < 2) {
      printHelp();
      System.exit(0);
    }
    String source = "undefined";
    Integer parameterInteger = -1;

    String vfs = args[0].toUpperCase();
    String operation = args[1].toUpperCase();
    // The root path defaults to a fixed directory when the third argument is absent.
    String absPath = (args.length > 2) ? args[2] : "/home/benchuser/BenchmarkTests";

    // Option pairs start at index 3 and are read only when there are at least 5 arguments. For
    // example, "NIO READ /root SOURCE a.txt PARAMINT 4096" gives source "a.txt" and value 4096.
    // Keys are matched case-insensitively, unknown keys are skipped, and a trailing key with no
    // value is never reached because of the i + 1 bound.
    if (args.length > 4) {
      for (int i = 3; i + 1 < args.length; i += 2) {
        if (args[i].toUpperCase().equals("SOURCE")) {
          source = args[i + 1];
        } else if (args[i].toUpperCase().equals("PARAMINT")) {
          parameterInteger = Integer.parseInt(args[i + 1]);
        }
      }
    }

    BenchmarkVFS benchmarkVFS;
    AbsolutePath absolutePath;

    // An unknown back end only prints the help text; main then returns without running any
    // operation.
    if (!vfs.equals("BLOCK") && !vfs.equals("NIO") && !vfs.equals("ASYNC")) {
      printHelp();
    } else {
      if (vfs.equals("BLOCK")) {
        System.out.println("Block File System selected");
        absolutePath = new AbsolutePath(absPath);
        benchmarkVFS = new BenchmarkVFS(new BlockingFS(absolutePath), source, parameterInteger);
      } else if (vfs.equals("NIO")) {
        System.out.println("Nio File System selected");
        absolutePath = new AbsolutePath(absPath);
        benchmarkVFS = new BenchmarkVFS(new NioFS(absolutePath), source, parameterInteger);
      } else if (vfs.equals("ASYNC")) {
        System.out.println("Async File System selected");
        absolutePath = new AbsolutePath(absPath);
        benchmarkVFS = new BenchmarkVFS(new AsyncFS(absolutePath), source, parameterInteger);
      } else {
        System.out.println("File System not found");
        benchmarkVFS = null;
        System.exit(1);
      }
      // Operation names are compared after upper-casing. An unknown operation still reaches
      // printChronoResults, which prints a zero time such as "00:00:000 time
      // passed(min:sec:msec).".
      if (operation.equals("COPYFILE")) {
        System.out.println("Copy file operation selected");
        benchmarkVFS.execCopyFile();
      } else if (operation.equals("COPYDIR")) {
        System.out.println("Copy directory operation selected");
        benchmarkVFS.execCopyDirectory();
      } else if (operation.equals("DELETEFILE")) {
        System.out.println("Delete file operation selected");
        benchmarkVFS.execDeleteFile();
      } else if (operation.equals("DELETEDIR")) {
        System.out.println("Delete file operation selected");
        benchmarkVFS.execDeleteDirectory();
      } else if (operation.equals("READ")) {
        System.out.println("Read operation selected");
        benchmarkVFS.execRead(false);
      } else if (operation.equals("WRITE")) {
        System.out.println("Write file operation selected");
        benchmarkVFS.execWrite();
      } else {
        System.out.println("Operation not found");
      }
      benchmarkVFS.printChronoResults();
    }
  }

  private static void printHelp() {
    System.out.println("Wrong arguments:");
    System.out.println("    Arg1(M) : File System Type ('BLOCK','','','')");
    System.out.println("    Arg2(M) : Operation Type   ('COPYFILE','COPYDIR','DELETEFILE','DELETEDIR','WRITE','READ')");

    System.out.println("    Arg3(O) : Absolute Path");

    System.out.println("    Arg4(O) : Source File or Directory");

  }

  /**
   * Makes sure destinationFiles exists and is empty, then times only the copy from
   * sourceFiles/<source> to destinationFiles/<source>. syncAndGet waits for the copy, so the
   * measured span covers its completion.
   */
  private void execCopyFile() throws VfsError {
    Directory directoryToCopyFileRoot = mVirtualFileSystem.getRoot().resolveDirectory("destinationFiles").createRecursive().syncAndGet();
    directoryToCopyFileRoot.removeContent().syncAndGet();
    mVirtualFileSystem.getRoot().resolveDirectory("destinationFiles").resolveFile(mSource).create();
    mChronometer.startChrono();

    mVirtualFileSystem.getRoot().resolveDirectory("sourceFiles").resolveFile(mSource)
        .copy(mVirtualFileSystem.getRoot().resolveDirectory("destinationFiles").resolveFile(mSource))
        .syncAndGet();

    mChronometer.stopChrono();
  }

  /**
   * Empties destinationDirectories before starting; the creation of the destination directory
   * falls inside the timed span, together with the copy.
   */
  private void execCopyDirectory() throws VfsError {
    Directory directoryToCopy = mVirtualFileSystem.getRoot().resolveDirectory("destinationDirectories").createRecursive().syncAndGet();
    directoryToCopy.removeContent().syncAndGet();
    mChronometer.startChrono();

    Directory sourceDirectory = mVirtualFileSystem.getRoot().resolveDirectory("sourceDirectories").resolveDirectory(mSource);
    Directory destinationDirectory = mVirtualFileSystem.getRoot().resolveDirectory("destinationDirectories").resolveDirectory(mSource).create().syncAndGet();

    sourceDirectory.copy(destinationDirectory).syncAndGet();

    mChronometer.stopChrono();
  }

  /**
   * Reuses the file copy to produce the file to delete. The chronometer is not restarted, so the
   * reported time is the copy time plus the deletion time.
   */
  private void execDeleteFile() throws VfsError {
    execCopyFile();
    mChronometer.startChrono();
    mVirtualFileSystem.getRoot().resolveDirectory("destinationFiles").resolveFile(mSource).remove().syncAndGet();
    mChronometer.stopChrono();
  }

  /**
   * Removes the contents first and then the directory itself, which removeIfEmpty can only drop
   * once it is empty. As with file deletion, the copy time is included in the total.
   */
  private void execDeleteDirectory() throws VfsError {
    execCopyDirectory();
    mChronometer.startChrono();
    mVirtualFileSystem.getRoot().resolveDirectory("destinationDirectories").removeContent().syncAndGet();
    mVirtualFileSystem.getRoot().resolveDirectory("destinationDirectories").removeIfEmpty().syncAndGet();
    mChronometer.stopChrono();
  }

  /**
   * Reads the source file in chunks of mValue bytes, reusing one buffer. The loop ends when a read
   * leaves the buffer's writer index at 0. When enableStoreData is set, each chunk is copied
   * because the next read reuses the same buffer.
   */
  private void execRead(boolean enableStoreData) throws VfsError {
    if (mValue.equals(-1))
      mValue = 1;
    FileStreamReader fileStreamReader = mVirtualFileSystem.getRoot().resolveDirectory("sourceFiles").resolveFile(mSource).openReaderStream();
    ByteBuf byteBuf = Unpooled.buffer(mValue);
    mChronometer.startChrono();
    fileStreamReader.read(byteBuf);
    if (enableStoreData)
      mDataRead.add(byteBuf.copy());

    while (byteBuf.writerIndex() != 0) {
      fileStreamReader.read(byteBuf);
      if (enableStoreData && byteBuf.writerIndex() != 0)
        mDataRead.add(byteBuf.copy());
    }
    // The stream is closed after the chronometer stops, so closing is not timed.
    mChronometer.stopChrono();
    fileStreamReader.close();
  }

  /**
   * Removes any earlier destination file, loads the whole source into memory through a storing
   * read, then times only the writes of the stored chunks.
   */
  private void execWrite() throws VfsError {
    Directory destinationFilesDirectory = mVirtualFileSystem.getRoot().resolveDirectory("destinationFiles").createRecursive().syncAndGet();
    if (destinationFilesDirectory.resolveFile(mSource).exists().syncAndGet()) {
      mVirtualFileSystem.getRoot().resolveDirectory("destinationFiles").resolveFile(mSource).remove().syncAndGet();
    }

    execRead(true);
    mVirtualFileSystem.getRoot().resolveDirectory("destinationFiles").resolveFile(mSource).create();
    FileStreamWriter fileStreamWriter = mVirtualFileSystem.getRoot().resolveDirectory("destinationFiles").resolveFile(mSource).openWriterStream();

    System.out.println("Preprocessing ended, starting write");
    ListIterator<ByteBuf> it = mDataRead.listIterator(0);
    // restartChrono drops the time the preparatory read added, so only the write loop is measured.
    mChronometer.restartChrono();
    while (it.hasNext()) {
      ByteBuf byteBuf = it.next();
      fileStreamWriter.write(byteBuf);
    }
    mChronometer.stopChrono();
    fileStreamWriter.close();
  }

  private void printChronoResults() {
    mChronometer.printTimeLapse();
  }
}
