/*
 * Copies the zimlet zip bundled under zimlets/ in the running jar into the destination file, first
 * deleting any file already there. It always reports that it can extract, so the deployer can use
 * it as a fallback. Both streams are closed in the finally block whether or not the copy succeeds.
 */
package com.jalretia.core.zimlet;

import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.utils.JarUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class ZimletExtractorImpl implements ZimletExtractor
{

  @Override
  public void readZimletFromCurrentJar(File destination, String fileName) throws IOException, VfsError
  {
    OutputStream outputStream = null;
    InputStream inputStream = null;

    try {
      if (destination.exists().syncAndGet()) {
        destination.remove();
      }
      ZipFile zipFile = new ZipFile(JarUtils.getCurrentJar());
      // The entry path is built from the name: for example, "foo" reads zimlets/foo.zip.
      ZipEntry entry = zipFile.getEntry("zimlets/" + fileName + ".zip");
      inputStream = zipFile.getInputStream(entry);

      outputStream = destination.openOutputStreamWrapper();
      IOUtils.copy(inputStream, outputStream);


      IOUtils.copy(inputStream, outputStream);

    } finally {
      // closeQuietly skips nulls and ignores errors on close, so if an early step fails, only the
      // streams that were opened get closed.
      IOUtils.closeQuietly(outputStream);
      IOUtils.closeQuietly(inputStream);
    }
  }

  @Override
  public boolean canExtractZimlet()
  {
    return true;
  }
}
