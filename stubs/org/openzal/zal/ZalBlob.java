// Stand-in for the host mail server's API (org.openzal.zal): the host's blob over a local file (gzip read transparently).
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class ZalBlob implements Blob
{
  @NotNull private File   mFile;
  @NotNull private final String mVolumeId;
  @Nullable private String mDigest;
  private long mSize;

  public ZalBlob(@NotNull File file, @NotNull String volumeId)
  {
    this(file, volumeId, null, -1);
  }

  public ZalBlob(@NotNull File file, @NotNull String volumeId, @Nullable String digest, long size)
  {
    mFile = file;
    mVolumeId = volumeId;
    mDigest = digest;
    mSize = size;
  }

  @NotNull
  @Override
  public File getFile()
  {
    return mFile;
  }

  @NotNull
  @Override
  public String getKey()
  {
    return mFile.getPath();
  }

  /**
   * The content; a gzipped file is decompressed.
   */
  @NotNull
  @Override
  public InputStream getInputStream() throws IOException
  {
    InputStream in = new BufferedInputStream(new FileInputStream(mFile));
    if (Utils.isGzipped(in))
    {
      return new GZIPInputStream(in);
    }
    return in;
  }

  @Nullable
  @Override
  public String getDigest()
  {
    return mDigest;
  }

  /**
   * The size given at construction, else the length of the content.
   */
  @Override
  public long getSize() throws IOException
  {
    if (mSize < 0)
    {
      InputStream in = getInputStream();
      try
      {
        long size = 0;
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
          size += read;
        }
        mSize = size;
      }
      finally
      {
        in.close();
      }
    }
    return mSize;
  }

  @Override
  public ZalBlob setDigest(String digest)
  {
    mDigest = digest;
    return this;
  }

  @Override
  public ZalBlob setSize(long size)
  {
    mSize = size;
    return this;
  }

  @Override
  public void renameTo(String newPath) throws IOException
  {
    File target = new File(newPath);
    if (!mFile.renameTo(target))
    {
      throw new IOException("cannot rename " + mFile + " to " + newPath);
    }
    mFile = target;
  }

  @NotNull
  @Override
  public String getVolumeId()
  {
    return mVolumeId;
  }

  @Override
  public boolean hasMailboxInfo()
  {
    return false;
  }

  @Override
  public MailboxBlob toMailboxBlob()
  {
    throw new UnsupportedOperationException("blob without mailbox information: " + mFile);
  }

  @Override
  public String toString()
  {
    return "ZalBlob{" + mFile + ", volume " + mVolumeId + "}";
  }
}
