/*
 * Reads a tar archive from a stream, first checking the first two bytes for gzip and wrapping the
 * stream in a decompressor if they match. getNextEntry returns each entry's name as a File and
 * null once the archive is exhausted.
 */
package com.jalretia.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class TarFile
{
    private InputStream sInputStream;
  private TarArchiveInputStream sTarInputStream;

  public TarFile(InputStream inputStream)
    throws IOException
  {
    sInputStream = inputStream;
    if (isGzipped()) {
      sInputStream = new GZIPInputStream(sInputStream);
    }
    sTarInputStream = new TarArchiveInputStream(sInputStream);
  }

  public File getNextEntry() throws IOException {
    TarArchiveEntry entry = sTarInputStream.getNextTarEntry();
    if (entry == null) return null;
    return new File(entry.getName());
  }

  public boolean isTar()
    throws IOException
  {
    byte[] buffer = new byte[6];
    // Looks for "ustar " at byte offset 257 of the header. The check reads from the same stream
    // the tar reader uses, and returns false if fewer than 257 bytes could be skipped.
    long read = sInputStream.skip(257L);
    if (read < 257L) return false;
    read = sInputStream.read(buffer);

    String sign = new String(buffer);
    return (read >= 6L) && (sign.equals("ustar "));
  }

  private boolean isGzipped()
    throws IOException
  {
    // The stream must support mark/reset; resetting puts the two peeked bytes back so the tar
    // reader still sees the whole stream.
    sInputStream.mark(2);
    int header = sInputStream.read() | sInputStream.read() << 8;
    sInputStream.reset();
    // The first byte becomes the low 8 bits and the second the high 8 bits, so the gzip magic
    // 0x1f, 0x8b gives 0x8b1f, which is 35615.
    return header == 35615;
  }
}
