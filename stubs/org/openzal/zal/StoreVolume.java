// Stand-in for the host mail server's API (org.openzal.zal): a storage volume (message, secondary message or index).
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.List;

/**
 * Blob layout under the root path:
 * root/(mboxId >> mboxBits masked by mboxGroupBits)/mboxId/msg/(itemId >> fileBits masked by fileGroupBits)/itemId-revision.msg
 */
public class StoreVolume
{
  public static final short TYPE_MESSAGE = 1;
  public static final short TYPE_MESSAGE_SECONDARY = 2;
  public static final short TYPE_INDEX = 10;

  public static final short DEFAULT_MBOX_BITS = 12;
  public static final short DEFAULT_MBOX_GROUP_BITS = 8;
  public static final short DEFAULT_FILE_BITS = 12;
  public static final short DEFAULT_FILE_GROUP_BITS = 8;

  private final short   mId;
  private final short   mType;
  private final String  mName;
  private final String  mRootPath;
  private final boolean mCompressBlobs;
  private final long    mCompressionThreshold;
  private final short   mMboxBits;
  private final short   mMboxGroupBits;
  private final short   mFileBits;
  private final short   mFileGroupBits;

  public StoreVolume(short id, short type, @NotNull String name, @NotNull String rootPath, boolean compressBlobs,
    long compressionThreshold, short mboxBits, short mboxGroupBits, short fileBits, short fileGroupBits)
  {
    mId = id;
    mType = type;
    mName = name;
    mRootPath = rootPath;
    mCompressBlobs = compressBlobs;
    mCompressionThreshold = compressionThreshold;
    mMboxBits = mboxBits;
    mMboxGroupBits = mboxGroupBits;
    mFileBits = fileBits;
    mFileGroupBits = fileGroupBits;
  }

  @NotNull
  public String getId()
  {
    return String.valueOf(mId);
  }

  public short getShortId()
  {
    return mId;
  }

  public short getType()
  {
    return mType;
  }

  @NotNull
  public String getName()
  {
    return mName;
  }

  @NotNull
  public String getRootPath()
  {
    return mRootPath;
  }

  public boolean getCompressBlobs()
  {
    return mCompressBlobs;
  }

  public long getCompressionThreshold()
  {
    return mCompressionThreshold;
  }

  public short getMboxBits()
  {
    return mMboxBits;
  }

  public short getMboxGroupBits()
  {
    return mMboxGroupBits;
  }

  public short getFileBits()
  {
    return mFileBits;
  }

  public short getFileGroupBits()
  {
    return mFileGroupBits;
  }

  private static long group(long value, short bits, short groupBits)
  {
    return (value >> bits) & ((1L << groupBits) - 1);
  }

  /**
   * root/group/mailboxId, the directory holding all of a mailbox's data on this volume.
   */
  @NotNull
  public String getMailboxRoot(int mailboxId)
  {
    return mRootPath + File.separator + group(mailboxId, mMboxBits, mMboxGroupBits) + File.separator + mailboxId;
  }

  /**
   * The directory of a mailbox's blobs ("msg") or index ("index") on this volume.
   */
  @NotNull
  public String getMailboxDir(int mailboxId, short type)
  {
    return getMailboxRoot(mailboxId) + File.separator + (type == TYPE_INDEX ? "index" : "msg");
  }

  @NotNull
  public String getBlobDir(int mailboxId, int itemId)
  {
    return getMailboxDir(mailboxId, mType) + File.separator + group(itemId, mFileBits, mFileGroupBits);
  }

  @NotNull
  public String getBlobPath(int mailboxId, int itemId, int revision)
  {
    return getBlobDir(mailboxId, itemId) + File.separator + itemId + "-" + revision + ".msg";
  }

  @Override
  public String toString()
  {
    return "StoreVolume{id=" + mId + ", type=" + mType + ", name=" + mName + ", rootPath=" + mRootPath +
      ", compressBlobs=" + mCompressBlobs + ", compressionThreshold=" + mCompressionThreshold + "}";
  }

  // ---- static access to the host's volumes ----

  @NotNull
  public static List<StoreVolume> getAll()
  {
    return VolumeManager.all();
  }

  @NotNull
  public static List<StoreVolume> getByType(short type)
  {
    return VolumeManager.byType(type);
  }

  @NotNull
  public static StoreVolume getById(short id)
  {
    return new VolumeManager().getById(String.valueOf(id));
  }

  @Nullable
  public static StoreVolume getVolumeByName(String name)
  {
    return new VolumeManager().getVolumeByName(name);
  }

  @Nullable
  public static StoreVolume getCurrentMessageVolume()
  {
    return new VolumeManager().getCurrentMessageVolume();
  }

  @Nullable
  public static StoreVolume getCurrentSecondaryMessageVolume()
  {
    return new VolumeManager().getCurrentSecondaryMessageVolume();
  }

  public static boolean hasSecondaryMessageVolume()
  {
    return new VolumeManager().hasSecondaryMessageVolume();
  }

  public static void setCurrentVolume(short type, short id)
  {
    new VolumeManager().setCurrentVolume(type, id);
  }

  /**
   * Gives the volume the default path bits (used to repair volumes whose bits are 0).
   */
  public static void setDefaultBits(short id)
  {
    VolumeManager.setDefaultBits(id);
  }
}
