/*
 * Packs every file under the configuration VFS root into a gzip-compressed tar archive in the
 * backup VFS's "server" directory and returns the archive's path. build names the file from the
 * clock's current time, creates the directory if needed and chains file, gzip and tar streams.
 * addDirectory walks the tree recursively, writing one entry per file with its path relative to
 * the configuration root. Directories whose name is in sSkipDirectorys are left out at any depth,
 * together with everything below them.
 */
package com.jalretia.backup;

import com.google.inject.Inject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.VfsError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class ServerCustomizationsArchive
{
  private final Clock mClock;
  /**
   * Matched against a directory's own name, not its path, so a directory with this name is skipped
   * wherever it sits.
   */
  private static final Collection<String> sSkipDirectorys = new ArrayList<String>()
  {
    {
      add("jalretia");
    }
  };

  private final BackupVFSProvider mBackupVFSProvider;

  @Inject
  public ServerCustomizationsArchive(BackupVFSProvider backupVFSProvider)
  {
    // Uses the real clock; the other constructor accepts any Clock, which decides the date in the
    // file name.
    this(backupVFSProvider, ActualClock.sInstance);
  }

  public ServerCustomizationsArchive(
    BackupVFSProvider backupVFSProvider,
    Clock clock
  ) {
    mBackupVFSProvider = backupVFSProvider;
    mClock = clock;
  }

  public AbsolutePath build() throws VfsError, IOException
  {
    // Shares the date format with the cleaner, which parses the text after "customizations_" to
    // decide when the archive expires.
    String customizationsFileName =
      "customizations_" +
      BackupServerCustomizationsOperation.sDateFormat.format(
        new Date(
          mClock.now()
        )
      ) +
      ".tar.gz";

    ZELog.backup.info("Starting backup server customizations.");

    Directory serverDirectory =
      mBackupVFSProvider.getBackupVFS()
        .getRoot()
        .resolveDirectory("server");
    // Creates the "server" directory on first use so the file resolved below has a parent.
    if( !serverDirectory.exists().syncAndGet())
    {
      serverDirectory.create();
    }

    File customizations = serverDirectory.resolveFile(customizationsFileName);

    {
      OutputStream fileOutputStream = null;
      GZIPOutputStream gzipOutStream = null;
      TarArchiveOutputStream tarOutStream = null;
      try
      {
        fileOutputStream = customizations.openOutputStreamWrapper();
        gzipOutStream = new GZIPOutputStream(fileOutputStream);
        tarOutStream = new TarArchiveOutputStream(gzipOutStream);

        addDirectory(mBackupVFSProvider.getConfVFS().getRoot(), tarOutStream);
        // Closing here, inside the try, writes the tar and gzip trailers and lets any error
        // surface; the quiet closes in finally only matter when something threw earlier.
        tarOutStream.close();
      }
      finally
      {
        // Closed innermost first so each wrapper can flush into the stream below it.
        IOUtils.closeQuietly(tarOutStream);
        IOUtils.closeQuietly(gzipOutStream);
        IOUtils.closeQuietly(fileOutputStream);
      }
    }

    return customizations.getPath();
  }

  private void addDirectory(Directory directory, TarArchiveOutputStream outputStream) throws IOException, VfsError {
    Iterator<Node> nodes = directory.iterator().syncAndGet();
	while(nodes.hasNext())
    {
      Node node = nodes.next();
      // Created with the bare node name, which is replaced by the relative path for files;
      // directories never get an entry of their own.
      TarArchiveEntry entry = new TarArchiveEntry(node.getName());

      if( node.isFile() )
      {
        File file = node.getFile();
        InputStream inputStream = null;
        try
        {
          inputStream = file.openInputStreamWrapper();
          entry.setName( stripPath(node.getFile().getPath().toString()) );
          // The tar header carries the size, so it is set before putArchiveEntry, and the copy
          // must supply exactly that many bytes.
          entry.setSize(file.size().syncAndGet());
          outputStream.putArchiveEntry( entry );
          IOUtils.copy( inputStream, outputStream );
          outputStream.flush();
          outputStream.closeArchiveEntry();
        }
        finally
        {
          IOUtils.closeQuietly(inputStream);
        }
      }
      else
      {
        Directory subDirectory = node.getDirectory();
        if( sSkipDirectorys.contains(subDirectory.getName()))
        {
          continue;
        }
        else
        {
          addDirectory(subDirectory, outputStream);
        }
      }
    }
  }


  private String stripPath(String path) {
    // Drops the configuration root's path by its length: with a root "/conf" and a file
    // "/conf/a/b.xml" the entry name is "/a/b.xml", so every file path must start with the root's
    // path.
    return path.substring(mBackupVFSProvider.getConfVFS().getRoot().getPath().toString().length());
  }
}
