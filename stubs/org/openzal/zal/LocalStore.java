// Stand-in for the host mail server's API (org.openzal.zal): the host's own store of a volume: blobs as files under its path.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

/**
 * Content is kept gzipped when the volume compresses blobs and the content is at least the
 * volume's compression threshold; otherwise a blob is hard-linked when possible, else copied.
 * Digests are the file-system-safe base64 of the content's SHA-256.
 */
public class LocalStore implements Store
{
  @NotNull private final StoreVolume mVolume;

  public LocalStore(@NotNull StoreVolume volume)
  {
    mVolume = volume;
  }

  @Override
  public String getVolumeId()
  {
    return mVolume.getId();
  }

  @Override
  public String getVolumeName()
  {
    return mVolume.getName();
  }

  @Override
  public String getRootPath()
  {
    return mVolume.getRootPath();
  }

  @Override
  public boolean isCompressed()
  {
    return mVolume.getCompressBlobs();
  }

  @Override
  public long getCompressionThreshold()
  {
    return mVolume.getCompressionThreshold();
  }

  @Override
  public String getBlobPath(int mailboxId, int itemId, int revision)
  {
    return mVolume.getBlobPath(mailboxId, itemId, revision);
  }

  @Override
  public String getMailboxDirPath(int mailboxId)
  {
    return mVolume.getMailboxRoot(mailboxId);
  }

  @Nullable
  @Override
  public MailboxBlob getMailboxBlob(Mailbox mailbox, int itemId, int revision)
  {
    File file = new File(getBlobPath(mailbox.getId(), itemId, revision));
    if (!file.isFile())
    {
      return null;
    }
    return new LocalMailboxBlob(file, getVolumeId(), mailbox, itemId, revision, null, -1);
  }

  @Override
  public MailboxBlob link(Blob blob, Mailbox mailbox, int itemId, int revision) throws IOException
  {
    File target = new File(getBlobPath(mailbox.getId(), itemId, revision));
    File dir = target.getParentFile();
    if (!dir.isDirectory() && !dir.mkdirs())
    {
      throw new IOException("cannot create " + dir);
    }
    if (target.exists() && !target.delete())
    {
      throw new IOException("cannot replace " + target);
    }
    File source = blob.getFile();
    long size = blob.getSize();
    boolean compress = isCompressed() && size >= getCompressionThreshold();
    boolean sourceGzipped = isGzipped(source);
    boolean linked = false;
    if (compress == sourceGzipped)
    {
      try
      {
        Files.createLink(target.toPath(), source.toPath());
        linked = true;
      }
      catch (IOException ignored)
      {
        // another file system: copied below
      }
      catch (UnsupportedOperationException ignored)
      {
      }
    }
    if (!linked)
    {
      InputStream in = blob.getInputStream();
      try
      {
        OutputStream out = new FileOutputStream(target);
        if (compress)
        {
          out = new GZIPOutputStream(out);
        }
        try
        {
          Utils.copy(in, false, out, false);
        }
        finally
        {
          out.close();
        }
      }
      finally
      {
        in.close();
      }
    }
    String digest = blob.getDigest();
    if (digest == null)
    {
      digest = digestOf(blob);
    }
    return new LocalMailboxBlob(target, getVolumeId(), mailbox, itemId, revision, digest, size);
  }

  @Override
  public boolean delete(Mailbox mailbox, @Nullable Iterable<MailboxBlob> blobs) throws IOException
  {
    if (blobs != null)
    {
      boolean all = true;
      for (MailboxBlob blob : blobs)
      {
        File file = new File(getBlobPath(mailbox.getId(), blob.getItemId(), blob.getRevision()));
        if (file.exists() && !file.delete())
        {
          all = false;
        }
      }
      return all;
    }
    File root = new File(getMailboxDirPath(mailbox.getId()));
    deleteTree(root);
    return !root.exists();
  }

  private static void deleteTree(File file) throws IOException
  {
    File[] children = file.listFiles();
    if (children != null)
    {
      for (File child : children)
      {
        deleteTree(child);
      }
    }
    if (file.exists() && !file.delete())
    {
      throw new IOException("cannot delete " + file);
    }
  }

  private static boolean isGzipped(File file) throws IOException
  {
    InputStream in = new BufferedInputStream(new FileInputStream(file));
    try
    {
      return Utils.isGzipped(in);
    }
    finally
    {
      in.close();
    }
  }

  /**
   * File-system-safe base64 of the SHA-256 of the (uncompressed) content.
   */
  @NotNull
  public static String digestOf(@NotNull Blob blob) throws IOException
  {
    MessageDigest md;
    try
    {
      md = MessageDigest.getInstance("SHA-256");
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IOException(e);
    }
    InputStream in = new DigestInputStream(blob.getInputStream(), md);
    try
    {
      byte[] buffer = new byte[8192];
      while (in.read(buffer) != -1)
      {
        // reading feeds the digest
      }
    }
    finally
    {
      in.close();
    }
    return Utils.encodeFSSafeBase64(md.digest());
  }

  /**
   * A blob file of this store, with the mailbox item it belongs to.
   */
  public static class LocalMailboxBlob extends ZalBlob implements MailboxBlob
  {
    @NotNull private final Mailbox mMailbox;
    private final int mItemId;
    private final int mRevision;

    public LocalMailboxBlob(@NotNull File file, @NotNull String volumeId, @NotNull Mailbox mailbox, int itemId,
      int revision, @Nullable String digest, long size)
    {
      super(file, volumeId, digest, size);
      mMailbox = mailbox;
      mItemId = itemId;
      mRevision = revision;
    }

    @Override
    public Blob getLocalBlob()
    {
      return new ZalBlob(getFile(), getVolumeId(), getDigest(), -1);
    }

    @Override
    public Mailbox getMailbox()
    {
      return mMailbox;
    }

    @Override
    public int getItemId()
    {
      return mItemId;
    }

    @Override
    public int getRevision()
    {
      return mRevision;
    }

    @Override
    public LocalMailboxBlob setDigest(String digest)
    {
      super.setDigest(digest);
      return this;
    }

    @Override
    public LocalMailboxBlob setSize(long size)
    {
      super.setSize(size);
      return this;
    }

    @Override
    public boolean hasMailboxInfo()
    {
      return true;
    }

    @Override
    public MailboxBlob toMailboxBlob()
    {
      return this;
    }
  }
}
