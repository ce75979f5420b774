/*
 * Deduplicates blobs in two phases. First, addMailboxBlobs is called per mailbox and loads that
 * mailbox's blob records on the configured volumes into an in-memory index by digest and volume.
 * Then doDeduplication walks the index in digest order and, for every volume holding more than one
 * blob with a digest, links the copies to one master file. Results are kept as counters in the
 * operation context. setDryrun must be called before doDeduplication to take effect; in dry-run
 * mode the counters change but no link is made.
 */
package com.jalretia.powerstore.hsm;

import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.RetrievingDataFromDBError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEBlobDigest;
import com.jalretia.lib.ZELegacyOperationContext;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.File;
import com.jalretia.op.ZEOperation;
import com.jalretia.powerstore.AbstractBlobInfo;
import com.jalretia.powerstore.BlobInfoFromDb;
import com.jalretia.powerstore.StoreAccessor;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.VfsMailboxBlob;
import com.jalretia.powerstore.ZEPowerstoreUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.lib.ZimbraDatabase;
import org.openzal.zal.lib.ZimbraVersion;

/**
 * Collects the blobs of the given volumes mailbox by mailbox, then, digest by digest, replaces
 * every copy of a blob on one volume with a link to a single file. One pass handles the digests
 * that share a first character. Only blobs whose content matches their digest take part.
 */
public class HSMBlobDeduplicator
{
  private final List<String>                                           mVolumeIds;
  private final ZELegacyOperationContext                               mContext;
  private final StoreAccessorProvider                                  mStoreAccessorProvider;
  /**
   * digest -> volume id -> blobs with that digest on that volume
   */
  private final TreeMap<String, Map<String, List<BlobInfoFromDb>>>     mBlobsByDigest;
  private       boolean                                                mDryrun;

  public HSMBlobDeduplicator(
    List<String> volumeIds,
    ZELegacyOperationContext context,
    StoreAccessorProvider storeAccessorProvider
  )
  {
    mVolumeIds = volumeIds;
    mContext = context;
    mStoreAccessorProvider = storeAccessorProvider;
    mBlobsByDigest = new TreeMap<String, Map<String, List<BlobInfoFromDb>>>();
    mDryrun = false;

    // Every counter the later steps increment is set to zero here. numBytesSaved starts as a long
    // because it sums file lengths.
    mContext.setAttr("numDeDuplicatedBlobs", 0);
    mContext.setAttr("numDuplicatedBlobs", 0);
    mContext.setAttr("numAlreadyLinkedBlobs", 0);
    mContext.setAttr("numBadDigestBlobs", 0);
    mContext.setAttr("numSkippedBlobs", 0);
    mContext.setAttr("numCheckedAccounts", 0);
    mContext.setAttr("numBytesSaved", 0L);
    mContext.setAttr("pass", 0);
    mContext.setAttr("passNum", 0);
  }

  public void setDryrun(boolean dryrun)
  {
    mDryrun = dryrun;
  }

  /**
   * The mailbox list is filtered down to the pairs whose first element equals this mailbox's id.
   * Then, for each volume, every record on every page of the iterator is added to the index. The
   * connection is always closed, and an SQLException becomes RetrievingDataFromDBError with the
   * original as its cause. numCheckedAccounts grows only after a successful read.
   */
  public void addMailboxBlobs(Mailbox mbox) throws ZxError
  {
    Connection conn = ZimbraDatabase.getConnectionLegacy();
    try
    {
      List<ZxPair<Integer, Integer>> mailboxIds = new LinkedList<ZxPair<Integer, Integer>>();
      for (ZxPair<Integer, Integer> mboxInfo : ZEPowerstoreUtils.getMailboxIds(conn))
      {
        if (mboxInfo.first() == mbox.getId())
        {
          mailboxIds.add(mboxInfo);
        }
      }

      for (String volumeId : mVolumeIds)
      {
        HSMBlobInfoIterator iterator = new HSMBlobInfoIterator(
          conn,
          mailboxIds,
          mStoreAccessorProvider.get(volumeId),
          ZimbraVersion.current.isAtLeast(7)
        );
        while (iterator.hasNext())
        {
          LinkedHashMap<Integer, LinkedList<BlobInfoFromDb>> page = iterator.next();
          for (LinkedList<BlobInfoFromDb> blobs : page.values())
          {
            for (BlobInfoFromDb blob : blobs)
            {
              add(blob);
            }
          }
        }
      }
    }
    catch (SQLException ex)
    {
      ZxError newEx = new RetrievingDataFromDBError(ex.getMessage());
      newEx.initCause(ex);
      throw newEx;
    }
    finally
    {
      DatabaseAccessor.quietClose(conn);
    }
    mContext.inc("numCheckedAccounts");
  }

  /**
   * Blobs without a digest are dropped, so they never take part. Both map levels are TreeMaps, so
   * digests, and volume ids within a digest, are later visited in sorted order.
   */
  private void add(BlobInfoFromDb blob) throws ZxError
  {
    String digest = blob.getDigest();
    if (digest == null || digest.isEmpty())
    {
      return;
    }
    Map<String, List<BlobInfoFromDb>> byVolume = mBlobsByDigest.get(digest);
    if (byVolume == null)
    {
      byVolume = new TreeMap<String, List<BlobInfoFromDb>>();
      mBlobsByDigest.put(digest, byVolume);
    }
    List<BlobInfoFromDb> blobs = byVolume.get(blob.getVolumeId());
    if (blobs == null)
    {
      blobs = new LinkedList<BlobInfoFromDb>();
      byVolume.put(blob.getVolumeId(), blobs);
    }
    blobs.add(blob);
  }

  /**
   * Because the keys are sorted, digests that share a first character are adjacent, and each
   * change of first character starts a pass. For example, digests "a1", "a7" and "c3" give passNum
   * 2. The second loop repeats this grouping to publish the current pass with feedback, checks the
   * operation state before each volume's list, and deduplicates only lists with at least two
   * blobs.
   */
  public void doDeduplication(ZEOperation op) throws ZxError
  {
    int passNum = 0;
    Character prefix = null;
    for (String digest : mBlobsByDigest.keySet())
    {
      if (prefix == null || prefix != digest.charAt(0))
      {
        prefix = digest.charAt(0);
        passNum++;
      }
    }
    mContext.setAttr("passNum", passNum);

    int pass = 0;
    prefix = null;
    for (Map.Entry<String, Map<String, List<BlobInfoFromDb>>> entry : mBlobsByDigest.entrySet())
    {
      String digest = entry.getKey();
      if (prefix == null || prefix != digest.charAt(0))
      {
        prefix = digest.charAt(0);
        mContext.setAttr("pass", ++pass);
        op.feedback();
      }
      for (List<BlobInfoFromDb> blobs : entry.getValue().values())
      {
        op.checkOperationState();
        if (blobs.size() > 1)
        {
          deduplicate(digest, blobs);
        }
      }
    }
    op.feedback();
  }

  /**
   * The first blob whose content matches the digest is kept; every other copy on the same volume
   * becomes a link to it.
   */
  private void deduplicate(String digest, List<BlobInfoFromDb> blobs)
  {
    // All copies beyond the first are counted as duplicates up front, whether or not they end up
    // linked; for example, four blobs add 3.
    mContext.add("numDuplicatedBlobs", blobs.size() - 1);

    StoreAccessor storeAccessor = mStoreAccessorProvider.get(blobs.get(0).getVolumeId());
    if (!storeAccessor.isLinkSupported())
    {
      mContext.add("numSkippedBlobs", blobs.size() - 1);
      return;
    }

    // The master is the first blob that exists and matches the digest; any blob before it is
    // skipped. For example, blobs A (missing), B (bad digest), C and D make C the master, and only
    // D is linked.
    VfsMailboxBlob master = null;
    for (BlobInfoFromDb blob : blobs)
    {
      try
      {
        if (!blob.doBlobFileExist())
        {
          mContext.inc("numSkippedBlobs");
          continue;
        }
        if (master == null)
        {
          master = blob.getMailboxBlob();
          if (!matchesDigest(master.getVfsFile(), blob, digest))
          {
            master = null;
            mContext.inc("numBadDigestBlobs");
            continue;
          }
          master.setDigest(digest);
          master.setSize(blob.getSize());
          continue;
        }
        java.io.File file = blob.getMailboxBlob().getFile();
        // A copy that already resolves to the master's file is counted as already linked and left
        // alone, so running again does not relink it.
        if (Files.isSameFile(master.getFile().toPath(), file.toPath()))
        {
          mContext.inc("numAlreadyLinkedBlobs");
          continue;
        }
        if (!matchesDigest(blob.getMailboxBlob().getVfsFile(), blob, digest))
        {
          mContext.inc("numBadDigestBlobs");
          continue;
        }
        // The copy's length is added to the saved bytes in dry-run too, since the counters are
        // updated whether or not link runs.
        long fileSize = file.length();
        if (!mDryrun)
        {
          storeAccessor.link(master, blob.getMailbox(), blob.getItemId(), blob.getModContent());
        }
        mContext.inc("numDeDuplicatedBlobs");
        mContext.add("numBytesSaved", fileSize);
      }
      catch (IOException | ZxError ex)
      {
        ZELog.powerstore.warn("Failed to deduplicate " + blob + ": " + ex.getMessage() + ". Skipping.");
        mContext.inc("numSkippedBlobs");
      }
    }
  }

  /**
   * True when the blob file's content (uncompressed) has the given digest.
   */
  static boolean matchesDigest(@NotNull File file, @NotNull AbstractBlobInfo blob, @Nullable String digest)
  {
    if (digest == null || digest.isEmpty())
    {
      return false;
    }
    try
    {
      ZEBlobDigest fileDigest = new ZEBlobDigest();
      fileDigest.calculate(file.openInputStreamWrapper(), blob);
      return fileDigest.compareWith(digest);
    }
    catch (ZxError err)
    {
      ZELog.powerstore.warn("Unable to calculate the digest of " + file.getPath() + ": " + err.getMessage());
      return false;
    }
  }
}
