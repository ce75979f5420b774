/*
 * Records the outcome of one blob copy between store volumes. handleWriteComplete rebuilds source
 * and destination blob objects from a CopyInfo and compares the writer's digest with the source
 * digest from the database. It then either marks the blob skipped or registers it in the copied
 * and to-update collections, and updates byte counters in the operation context. Any exception
 * goes to handleException, which counts and forwards it unless the source item has expired. The
 * collections are supplied by the caller and are concurrent, and the caller reads the outcome
 * through them.
 */
package com.jalretia.powerstore.hsm;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELegacyOperationContext;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.powerstore.BlobInfoFromDb;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.VfsBlob;
import com.jalretia.powerstore.VfsMailboxBlob;
import com.jalretia.powerstore.VolumeSpaceLeftAudit;
import com.jalretia.utils.TextUtils;

import io.netty.util.internal.ConcurrentSet;

import java.util.concurrent.ConcurrentHashMap;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.lib.ZimbraVersion;

public class HSMBlobMoverHandler
{
  private final VolumeSpaceLeftAudit mVolumeSpaceLeftAudit;
  private final ZELegacyOperationContext mContext;
  private final BlobMoverExceptionReceiver mExceptionReceiver;
  /**
   * Maps a source item's digest to its destination blob; an entry is added only after the digest
   * check passes.
   */
  private final ConcurrentHashMap<String, VfsMailboxBlob> mAlreadyCopiedBlobs;
  private final ConcurrentSet<BlobInfoFromDb> mBlobsToUpdate;
  private final ConcurrentSet<VfsMailboxBlob> mBlobsToDelete;
  /**
   * Destination blobs whose copy failed the digest comparison.
   */
  private final ConcurrentSet<VfsMailboxBlob> mSkippedBlobs;
  private final MailboxManager mMailboxManager;
  private final StoreAccessorProvider mStoreAccessorProvider;

  public HSMBlobMoverHandler(
      MailboxManager mailboxManager,
      StoreAccessorProvider storeAccessorProvider,
      VolumeSpaceLeftAudit volumeSpaceLeftAudit,

      ZELegacyOperationContext context,
      BlobMoverExceptionReceiver exceptionReceiver,

      ConcurrentHashMap<String, VfsMailboxBlob> alreadyCopiedBlobs,
      ConcurrentSet<BlobInfoFromDb> blobsToUpdate,
      ConcurrentSet<VfsMailboxBlob> blobsToDelete,
      ConcurrentSet<VfsMailboxBlob> skippedBlobs)
  {
    mMailboxManager = mailboxManager;
    mStoreAccessorProvider = storeAccessorProvider;
    mVolumeSpaceLeftAudit = volumeSpaceLeftAudit;

    mContext = context;
    mExceptionReceiver = exceptionReceiver;

    mAlreadyCopiedBlobs = alreadyCopiedBlobs;
    mBlobsToUpdate = blobsToUpdate;
    mBlobsToDelete = blobsToDelete;
    mSkippedBlobs = skippedBlobs;
  }


  /**
   * Both blobs are resolved with the same mailbox, item id and revision, and differ only in the
   * volume used to locate the file.
   */
  public void handleWriteComplete(CopyInfo copyInfo, WriteInfo writeInfo)
  {
    try
    {
      mExceptionReceiver.getLastException();

      String sourceDigest = copyInfo.getSourceDigest();

      // The source blob is built with size -1, while the destination takes the size recorded in
      // the database item; both carry the source digest.
      VfsMailboxBlob srcBlob = new VfsMailboxBlob(new VfsBlob(
          mStoreAccessorProvider.get(copyInfo.getSourceVolumeId()).getVfsFile(
              copyInfo.getMboxId(),
              copyInfo.getItemId(),
              copyInfo.getModContent()
          ),
          copyInfo.getSourceVolumeId(),
          -1L,
          sourceDigest ),
          mMailboxManager.getMailboxById(copyInfo.getMboxId()),
          copyInfo.getSourceVolumeId(),
          copyInfo.getItemId(),
          copyInfo.getModContent());

      VfsMailboxBlob dstBlob = new VfsMailboxBlob(new VfsBlob(
          mStoreAccessorProvider.get(copyInfo.getDestVolumeId()).getVfsFile(
              copyInfo.getMboxId(),
              copyInfo.getItemId(),
              copyInfo.getModContent()
          ),
          copyInfo.getDestVolumeId(),
          copyInfo.getSourceDbItem().getSize(),
          sourceDigest ),
          mMailboxManager.getMailboxById(copyInfo.getMboxId()),
          copyInfo.getDestVolumeId(),
          copyInfo.getItemId(),
          copyInfo.getModContent());

      // Verification happens only when the writer computed a digest.
      boolean checkDigest = writeInfo.hasDigest();

      ZELog.powerstore.debug("Copied "+copyInfo.getSourcePath()+" on volume "+copyInfo.getSourceVolumeId()
          + " to: "+copyInfo.getDestPath()+" on volume "+copyInfo.getDestVolumeId());

      // On Zimbra 8 or later, if neither the current nor the legacy digest has the same length as
      // the source digest, the strings can never be equal, so verification is turned off and the
      // copy is accepted with a warning.
      if (ZimbraVersion.current.isAtLeast(8) &&
          checkDigest &&
          writeInfo.getDigest().length() != copyInfo.getSourceDigest().length() &&
          writeInfo.getLegacyDigest().length() != copyInfo.getSourceDigest().length())
      {
        ZELog.powerstore.warn("The blob item " +
            copyInfo.getItemId() +
            " with revision " +
            copyInfo.getModContent() +
            " of mailbox " +
            copyInfo.getMboxId() +
            " from volume " +
            copyInfo.getSourceVolumeId() +
            " uses a different digest algorithm from its copy. " +
            "Cannot verify the integrity. " + writeInfo.getDigest() + " => " + sourceDigest
        );
        checkDigest = false;
      }

      {
        BlobInfoFromDb srcDbItem = copyInfo.getSourceDbItem();
        // A match against either the current or the legacy digest is accepted; otherwise only the
        // destination is recorded as skipped, and nothing is queued for update.
        if (checkDigest &&
            !(writeInfo.getDigest().equals(copyInfo.getSourceDigest()) ||
              writeInfo.getLegacyDigest().equals(copyInfo.getSourceDigest() ) ) )
        {
          // The logged digest is the current one when its length matches the source digest, else
          // the legacy one.
          ZELog.powerstore.warn(
              "The blob item " +
              srcDbItem.getItemId() +
              " with revision " +
              srcDbItem.getModContent() +
              " of mailbox " +
              copyInfo.getMboxId() +
              " from volume " +
              srcDbItem.getVolumeId() +
              " has been copied, but the source and destination digest differ (" +
              (writeInfo.getDigest().length() == copyInfo.getSourceDigest().length()
                  ? writeInfo.getDigest()
                  : writeInfo.getLegacyDigest()) +
              " => " +
              copyInfo.getSourceDigest() +
              "). This item will be skipped."
          );
          mSkippedBlobs.add(dstBlob);
          mContext.inc("numSkippedBlobs");
          return;
        }

        // Both blobs are attached to the database item before it is queued for update, and its
        // digest is mapped to the destination.
        srcDbItem.setSourceBlob(srcBlob);
        srcDbItem.setDestinationBlob(dstBlob);
        mAlreadyCopiedBlobs.put(srcDbItem.getDigest(), dstBlob);
        mBlobsToUpdate.add(srcDbItem);

        mContext.inc("numCopiedBlobs");

        mContext.add("numBytesRead", Long.valueOf(srcBlob.getSize()));
        // Uses the writer's reported length when it is positive; otherwise the destination file's
        // size is queried synchronously.
        mContext.add(
            "numBytesWritten",
            Long.valueOf(writeInfo.getWrittenLength() > 0L
                ? writeInfo.getWrittenLength()
                : dstBlob.getVfsFile().size().syncAndGet().longValue())
        );

        // Running totals are read back from the context, defaulting to 0 when absent, and
        // converted through their string form.
        Long numBytesRead = Long.valueOf(mContext.getAttr("numBytesRead", Integer.valueOf(0)).toString());
        mContext.setAttr("numMBytesRead", TextUtils.bytesAsDisplayString(numBytesRead));

        Long numBytesWritten = Long.valueOf(mContext.getAttr("numBytesWritten", Integer.valueOf(0)).toString());
        mContext.setAttr("numMBytesWritten", TextUtils.bytesAsDisplayString(numBytesWritten));

        // Saved bytes are the read total minus the written total; for example, 1000 read and 600
        // written give 400, and the value goes negative if more was written than read.
        Long numBytesSaved = numBytesRead - numBytesWritten;
        mContext.setAttr("numBytesSaved", numBytesSaved);
        mContext.setAttr("numMBytesSaved", TextUtils.bytesAsDisplayString(numBytesSaved));

        // The space audit receives the writer's reported length, not the fallback file size used
        // above.
        mVolumeSpaceLeftAudit.checkSpaceLeft( writeInfo.getWrittenLength() );
      }
    }
    catch( Exception e )
    {
      this.handleException( copyInfo, e );
    }
  }

  /**
   * Rethrowing and catching lets any Throwable be handled in one place. Items whose source has
   * expired are dropped without a skip count, receiver call or log.
   */
  public void handleException(
      CopyInfo copyInfo,
      Throwable t
  )
  {
    try
    {
      throw t;
    }
    catch( Throwable err )
    {
      if( !copyInfo.getSourceDbItem().isExpired() )
      {
        mContext.inc("numSkippedBlobs");
        mExceptionReceiver.receiveException(err);
        logException(copyInfo, err);
      }
    }
  }

  /**
   * Builds, for example, "Failed to copy 42 revision 3 of mailbox 7 from volume 1: <message>
   * Skipping."; the revision part appears only when the copy is a revision.
   */
  private void logException(CopyInfo copyInfo, Throwable err)
  {
    StringBuilder msg = new StringBuilder();

    msg.append("Failed to copy ").append(copyInfo.getItemId());

    if (copyInfo.isRevision())
    {
      msg.append(" revision ").append(copyInfo.getModContent());
    }

    msg.append(" of mailbox ").append(copyInfo.getMboxId());

    msg.append(" from volume ").append(copyInfo.getSourceVolumeId())
      .append(": ").append(err.getMessage())
      .append(" Skipping.");

    ZELog.powerstore.warn(msg.toString());
  }

  /**
   * Immutable description of one copy request: the source and destination volumes and paths, the
   * mailbox item coordinates, and the source database row.
   */
  public static class CopyInfo
  {
    private final String mSourceVolumeId;
    private final AbsolutePath mSourcePath;
    private final String mDestVolumeId;
    private final AbsolutePath mDestPath;
    private final int mMboxId;
    private final int mItemId;
    private final int mModContent;
    private final boolean mIsRevision;
    private final BlobInfoFromDb mSourceDbItem;

    public String getSourceVolumeId()
    {return mSourceVolumeId;}

    public AbsolutePath getSourcePath()
    {
      return mSourcePath;
    }

    public String getDestVolumeId()
    {return mDestVolumeId;}

    public AbsolutePath getDestPath()
    {
      return mDestPath;
    }

    public int getMboxId()
    {
      return mMboxId;
    }

    public int getItemId()
    {
      return mItemId;
    }

    public int getModContent()
    {return mModContent;}

    /**
     * Read from the database item on each call, so it can throw ZxError.
     */
    public String getSourceDigest() throws ZxError
    {
      return mSourceDbItem.getDigest();
    }

    public BlobInfoFromDb getSourceDbItem()
    {
      return mSourceDbItem;
    }

    public boolean isRevision()
    {
      return mIsRevision;
    }

    public CopyInfo(
        BlobInfoFromDb srcDbItem,
        String sourceVolumeId,
        AbsolutePath sourcePath,
        String destVolumeId,
        AbsolutePath destPath,
        int mboxId,
        int itemId,
        int modContent,
        boolean isRevision )
    {
      mSourceVolumeId = sourceVolumeId;
      mSourcePath = sourcePath;
      mSourceDbItem = srcDbItem;
      mDestVolumeId = destVolumeId;
      mDestPath = destPath;
      mMboxId = mboxId;
      mItemId = itemId;
      mModContent = modContent;
      mIsRevision = isRevision;
    }
  }
}
