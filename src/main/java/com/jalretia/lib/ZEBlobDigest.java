/*
 * Computes the SHA1 digest of a stream's content, plus SHA-256 when ZimbraVersion.current is at
 * least 8. Gzipped input is decompressed first, so the digests cover the uncompressed bytes. A
 * calculate overload must run before the getters, compareWith, equals or toString, because only
 * calculate creates the digest objects. mBytesReaded is shared by both overloads and reset only in
 * the constructor. A second calculate on one instance therefore adds to the earlier count while
 * the digests start over.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.UnableToOpenFileError;
import com.jalretia.lib.Error.UnableToReadFileError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.powerstore.AbstractBlobInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.ZimbraVersion;

/*
 * Generates the SHA1 (and, from Zimbra 8 on, SHA-256) digest of a stream,
 * decompressing it first if it is gzipped
 */
public class ZEBlobDigest
{
  private final int BUFFER_CONTENT_SIZE = 4096;
  private MessageDigest md_sha1;
  private MessageDigest md_sha256;
  /**
   * Count of uncompressed bytes fed to the digests, returned by calculate and getSize.
   */
  private long mBytesReaded;

  public ZEBlobDigest()
  {
    mBytesReaded = 0;
  }

  public long calculate(InputStream inputStream) throws IOException
  {
    byte[] buffer = new byte[BUFFER_CONTENT_SIZE];
    // The gzip check needs mark/reset, which the BufferedInputStream wrapper supplies for streams
    // that lack it.
    if (!inputStream.markSupported())
    {
      inputStream = new BufferedInputStream(inputStream, 2);
    }

    boolean isGZipCompressed = Utils.isGzipped(inputStream);
    // Rewinds to the mark so the bytes inspected by the gzip check are digested too.
    inputStream.reset();
    InputStream is;
    if (isGZipCompressed)
    {
      is = new GZIPInputStream(inputStream);
    }
    else
    {
      is = inputStream;
    }

    try
    {
      md_sha1 = MessageDigest.getInstance("SHA1");
      if (ZimbraVersion.current.isAtLeast(8))
      {
        md_sha256 = MessageDigest.getInstance("SHA-256");
      }
    }
    catch (NoSuchAlgorithmException e)
    {
    }

    try
    {
      while (true)
      {
        int read = is.read(buffer);
        if (read == -1)
        {
          break;
        }

        // When the input is gzipped this counts decompressed bytes, so it can exceed the stored
        // length.
        mBytesReaded += read;

        md_sha1.update(buffer, 0, read);
        if (ZimbraVersion.current.isAtLeast(8))
        {
          md_sha256.update(buffer, 0, read);
        }
      }
    }
    finally
    {
      // Closing the wrapping stream also closes the caller's stream.
      is.close();
    }

    return mBytesReaded;
  }

  /**
   * Does the same digest pass, but reports failures as ZxError carrying the blob path from info,
   * and treats a failed gzip check as plain data.
   */
  public long calculate(InputStream inputStream, AbstractBlobInfo info) throws ZxError
  {
    byte[] buffer = new byte[BUFFER_CONTENT_SIZE];
    Boolean isGZip = false;
    if (!inputStream.markSupported())
    {
      inputStream = new BufferedInputStream(inputStream, 2);
    }
    try
    {
      isGZip = Utils.isGzipped(inputStream);
    }
    catch (IOException ex)
    {
      isGZip = false;
    }

    InputStream is;
    try
    {
      if (isGZip)
      {
        is = new GZIPInputStream(inputStream);
      }
      else
      {
        is = inputStream;
      }
    }
    catch (IOException ex)
    {
      // GZIPInputStream reads the gzip header in its constructor, so a corrupt header fails here
      // rather than in the read loop.
      ZxError newEx = new UnableToOpenFileError(info.getBlobPath());
      newEx.initCause(ex);
      throw newEx;
    }

    try
    {
      md_sha1 = MessageDigest.getInstance("SHA1");
      if (ZimbraVersion.current.isAtLeast(8))
      {
        md_sha256 = MessageDigest.getInstance("SHA-256");
      }
    }
    catch (NoSuchAlgorithmException e)
    {
    }

    try
    {
      while (true)
      {
        int read = is.read(buffer);
        if (read == -1)
        {
          break;
        }

        mBytesReaded += read;

        md_sha1.update(buffer, 0, read);
        if (ZimbraVersion.current.isAtLeast(8))
        {
          md_sha256.update(buffer, 0, read);
        }
      }
    }
    catch (IOException ex)
    {
      ZxError newEx = new UnableToReadFileError(info.getBlobPath());
      newEx.initCause(ex);
      throw newEx;
    }
    finally
    {
      // Closes without throwing, so a close failure cannot replace the read error being thrown.
      IOUtils.closeQuietly(is);
    }

    return mBytesReaded;
  }

  public String getDigestSHA1()
  {
    try
    {
      // Digesting a clone keeps the running state, so repeated calls return the same value.
      return Utils.encodeFSSafeBase64(((MessageDigest) md_sha1.clone()).digest());
    }
    catch (CloneNotSupportedException e)
    {
      throw new RuntimeException(e);
    }
  }

  public String getDigestSHA256()
  {
    // Below version 8 no SHA-256 digest exists, so this throws UnsupportedOperationException.
    if (ZimbraVersion.current.isAtLeast(8))
    {
      try
      {
        return Utils.encodeFSSafeBase64(((MessageDigest) md_sha256.clone()).digest());
      }
      catch (CloneNotSupportedException e)
      {
        throw new RuntimeException(e);
      }
    }
    else
    {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Accepts a match on either encoded digest. SHA-256 is tried only on version 8 or later.
   */
  public boolean compareWith(String otherDigest)
  {
    if (otherDigest.equals(getDigestSHA1()))
    {
      return true;
    }
    else if (ZimbraVersion.current.isAtLeast(8) && otherDigest.equals(getDigestSHA256()))
    {
      return true;
    }
    return false;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == null)
    {
      return false;
    }
    if (getClass() != obj.getClass())
    {
      return false;
    }

    // On version 8 or later a SHA-256 match decides; otherwise the SHA1 values are compared.
    if (ZimbraVersion.current.isAtLeast(8) && ((ZEBlobDigest) obj).getDigestSHA256().equals(getDigestSHA256()))
    {
      return true;
    }
    else if (((ZEBlobDigest) obj).getDigestSHA1().equals(getDigestSHA1()))
    {
      return true;
    }

    return false;
  }

  /*
   * Gives a string identifying itself.
   */
  @Override
  public String toString()
  {
    if (ZimbraVersion.current.isAtLeast(8))
    {
      return getDigestSHA256();
    }
    return getDigestSHA1();
  }

  public long getSize()
  {
    return mBytesReaded;
  }
}
