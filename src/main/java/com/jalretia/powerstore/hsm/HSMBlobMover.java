/*
 * Moves message blobs of a mailbox from its primary volumes to the current secondary volume
 * according to the server's HSM policies. The constructor loads and checks the policies and
 * volumes, and each applyHSM call pages through search results per policy. For every page it reads
 * the blob rows from the database, then runs three phases in moveBlobs: a consumer queue copies
 * (or queues for linking) each blob, a second queue links duplicates, and finally the database
 * locations are updated in one transaction before source blobs or orphaned copies are deleted.
 * Copy results and counters flow through sets shared with HSMBlobMoverHandler, LinkBlobsConsumer
 * and the exception receiver.
 */
package com.jalretia.powerstore.hsm;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.HSMRollbackError;
import com.jalretia.lib.Error.InitializingHSMBlobMoverError;
import com.jalretia.lib.Error.InvalidHSMPoliciesError;
import com.jalretia.lib.Error.NoCurrentSecondaryVolumeException;
import com.jalretia.lib.Error.NoPoliciesDefinedError;
import com.jalretia.lib.Error.NoSecondaryVolumeException;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToGetHSMPoliciesError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELegacyOperationContext;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ConsumerQueue;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.op.StubUpdateOperationStats;
import com.jalretia.op.UpdateLegacyOperationStats;
import com.jalretia.powerstore.BlobInfoFromDb;
import com.jalretia.powerstore.StoreAccessor;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.StoreType;
import com.jalretia.powerstore.VfsMailboxBlob;
import com.jalretia.powerstore.VolumeSpaceLeftAudit;
import com.jalretia.powerstore.ZEPowerstoreHSMPolicies;
import com.jalretia.powerstore.ZEPowerstoreUtils;

import io.netty.util.internal.ConcurrentSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxBlob;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.QueryResults;
import org.openzal.zal.Server;
import org.openzal.zal.SortedBy;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;
import org.openzal.zal.lib.ZimbraVersion;

public class HSMBlobMover
{
   private final VolumeSpaceLeftAudit        mVolumeSpaceLeftAudit;
   private       HashMap<String,VfsMailboxBlob> mAlreadyCopiedBlobs;
   private final ActivityManager               mActivityManager;
   private final BlobMoverExceptionReceiver    mExceptionReceiver;
   private final StoreAccessorProvider         mStoreAccessorProvider;
   private final UpdateLegacyOperationStats    mUpdateOperationStats;
   private final GzipStreamWrapper             mGzipStreamWrapper;
   /**
    * Column that holds a blob's volume in the item and revision tables, chosen once in the
    * constructor from the running version and spliced into both SQL queries.
    */
   private final String                        volume_field;
   private       ZEPowerstoreHSMPolicies       mPolicies;
   /**
    * Page size for policy searches; a page holding exactly this many ids is taken to mean more
    * results may follow.
    */
   private final int    MAX_ITEMS = 10000;
   /**
    * Passed together with MAX_QUEUED_OPERATIONS to every consumer queue this class creates (copy,
    * link and delete).
    */
   private static final int    CONCURRENT_OPERATIONS = 5;
   private static final int    MAX_QUEUED_OPERATIONS = 100;
   private ArrayList<StoreVolume>              mPrimaryVols;
   private StoreVolume                         mSecondaryVol;
   private ZELegacyOperationContext            mContext;
   private final MailboxManager                mMailboxManager;
   private Provisioning                        mProvisioning;

   public HSMBlobMover(
         MailboxManager mailboxManager,
         Provisioning provisioning,
         ActivityManager activityManager,
         StoreAccessorProvider storeAccessorProvider,
         VolumeSpaceLeftAudit volumeSpaceLeftAudit,
         BlobMoverExceptionReceiver exceptionReceiver, GzipStreamWrapper gzipStreamWrapper) throws ZxError
   {
      // Runs with a fresh context, no custom policy and a stub stats object, so
      // checkOperationState and feedback calls in applyHSM go to the stub.
      this(mailboxManager, provisioning, activityManager, null, null, exceptionReceiver, storeAccessorProvider, volumeSpaceLeftAudit, new StubUpdateOperationStats(), gzipStreamWrapper);
   }

   public HSMBlobMover(
         MailboxManager mailboxManager,
         Provisioning provisioning,
         ActivityManager activityManager,
         ZELegacyOperationContext context,
         String customPolicy,
         BlobMoverExceptionReceiver exceptionReceiver,
         StoreAccessorProvider storeAccessorProvider,
         VolumeSpaceLeftAudit volumeSpaceLeftAudit,
         UpdateLegacyOperationStats updateOperationStats,
         GzipStreamWrapper gzipStreamWrapper
   ) throws ZxError
   {
      mMailboxManager = mailboxManager;
      mProvisioning = provisioning;
      mActivityManager = activityManager;
      mExceptionReceiver = exceptionReceiver;
      mStoreAccessorProvider = storeAccessorProvider;
      mUpdateOperationStats = updateOperationStats;
      mGzipStreamWrapper = gzipStreamWrapper;
      // Zimbra 8 and later store the volume in the locator column; older versions use volume_id.
      if( ZimbraVersion.current.isAtLeast( 8 ) )
      {
         volume_field = "locator";
      }
      else
      {
         volume_field = "volume_id";
      }

      // A caller-supplied context lets counters such as numMovedBlobs and the usedPolicies
      // attribute accumulate in the caller's object; otherwise a new one is owned here.
      if( context != null )
      {
         mContext = context;
      }
      else
      {
         mContext = new ZELegacyOperationContext();
      }
      mAlreadyCopiedBlobs = new HashMap<String, VfsMailboxBlob>();

      try
      {
         Server server;
         try
         {
            // Any failure reading the local server or parsing the policies is reported as
            // UnableToGetHSMPoliciesError rather than the original exception.
            server = mProvisioning.getLocalServer();
            mPolicies = new ZEPowerstoreHSMPolicies(server, customPolicy);
         }
         catch(Exception ex)
         {
            throw new UnableToGetHSMPoliciesError();
         }
         // Construction fails unless at least one policy exists and the set is valid, so applyHSM
         // can assume a usable policy list.
         if(mPolicies.isEmpty())
         {
            throw new NoPoliciesDefinedError();
         }
         if(!mPolicies.isValid())
         {
            throw new InvalidHSMPoliciesError();
         }
         mContext.setAttr("usedPolicies", mPolicies.toString());
         ZELog.powerstore.info("HSM will run  on " + server.getName() + " with the following policies: " + mPolicies.toString());

         // Only blobs on these message volumes are selected by getBlobToMove; the cast requires
         // getByType to return an ArrayList.
         mPrimaryVols = (ArrayList<StoreVolume>) StoreVolume.getByType(StoreVolume.TYPE_MESSAGE);
         mSecondaryVol = StoreVolume.getCurrentSecondaryMessageVolume();

         // Without a current secondary volume there is no destination, so construction fails,
         // distinguishing a missing secondary volume from one that exists but is not marked
         // current.
         if(null == mSecondaryVol)
         {
            if(StoreVolume.getByType(StoreVolume.TYPE_MESSAGE_SECONDARY).size() == 0)
            {
               ZELog.powerstore.crit("No secondary message volume is defined.");
               throw new NoSecondaryVolumeException();
            }
            else
            {
               ZELog.powerstore.crit("No secondary message volume marked as current.");
               throw new NoCurrentSecondaryVolumeException();
            }
         }
      }
      catch (ZxError ex)
      {
         // Every ZxError raised above is wrapped, so callers see a single initialization error
         // type.
         throw new InitializingHSMBlobMoverError(ex);
      }

      mVolumeSpaceLeftAudit = volumeSpaceLeftAudit;
   }

   private ZELegacyOperationContext getContext()
   {
      return mContext;
   }


   public ZELegacyOperationContext applyHSM(Mailbox mbox) throws ZxError, InterruptedException
   {
      return applyHSM(mbox, /*dumpster:*/false );
   }


   /**
    * With dumpster true the searches, item tables and revision tables all target the mailbox's
    * dumpster instead of its live items.
    */
   public ZELegacyOperationContext applyHSM(Mailbox mbox, boolean dumpster) throws ZxError,InterruptedException
   {
      boolean hasMore;
      int offset = 0;

      // Each valid policy is processed in turn; an item matched by several policies can be looked
      // up again, but once moved its row no longer matches a primary volume.
      for(HSMPolicy hsm : mPolicies)
      {
         // Paging restarts for every policy because each policy runs its own search.
         offset = 0;
         if(!hsm.isValid())
         {
            continue;
         }
         do
         {
            // Called before each page so the operation's state is checked between batches rather
            // than mid-batch.
            mUpdateOperationStats.checkOperationState();
            ZxPair<Boolean, List<Integer>> hsmSearchResult = getItemList(mbox, hsm, offset, dumpster );

            hasMore = hsmSearchResult.first();
            List<Integer> itemsToCheck = hsmSearchResult.second();
            // Offset advances by the ids actually returned, e.g. 10000 after a full first page, so
            // the next search starts at result 10000.
            offset += itemsToCheck.size();

            ZELog.powerstore.debug("mbox: " + mbox.getId() + " | itemsToCheck: " + itemsToCheck.size() + " | offset: " + offset + " | more: " + hasMore );

            // Stays empty if the page had no ids or the lookup failed, in which case moveBlobs
            // still runs but has nothing to copy.
            Collection<BlobInfoFromDb> blobsToMove = Collections.emptyList();

            if(!itemsToCheck.isEmpty())
            {
               // Database reads for this mailbox are serialized on its synchronizer while the blob
               // rows are fetched.
               synchronized (ZimbraDatabase.getSynchronizer(mbox))
               {
                  Connection conn = null;
                  try
                  {
                     conn = ZimbraDatabase.getConnectionLegacy();

                     // getBlobToMove also closes this connection in its own finally block;
                     // quietClose below then runs on it again.
                     blobsToMove = getBlobToMove(conn, mbox, itemsToCheck, dumpster );

                     ZELog.powerstore.info("Retrieved: " + blobsToMove.size() + " items info for " +
                           itemsToCheck.size() + " items.");

                  }
                  catch(ZimbraException ex)
                  {
                     // A ZimbraException here skips only this page's blobs; the loop continues
                     // with the next page.
                     ZELog.powerstore.warn("Can't get the list of blob to move, skipping " + mbox.getId());
                  }
                  finally
                  {
                     DatabaseAccessor.quietClose(conn);
                  }
               }
            }
            // Runs outside the synchronized block, so copying and deleting blobs does not hold the
            // mailbox synchronizer.
            moveBlobs(mbox, blobsToMove, dumpster );

            mUpdateOperationStats.feedback();
         }
         while(hasMore);

      }

      return getContext();
   }

   /**
    * Returns one entry per item found on a primary volume with a non-null digest, each carrying
    * its revisions from the revision table. Any exception is logged and whatever rows were
    * collected so far are returned, so a failure in the second query still yields items without
    * revisions.
    */
   private Collection<BlobInfoFromDb> getBlobToMove(Connection conn, Mailbox mbox, List<Integer> itemList, boolean dumpster)
   {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      // Keyed by item id, so values come back sorted by id and a revision row can find its parent
      // in one lookup.
      TreeMap<Integer,BlobInfoFromDb> blobToMove = new TreeMap<Integer, BlobInfoFromDb>();
      ArrayList<String> volumeIds = new ArrayList<String>();

      for(StoreVolume vol : mPrimaryVols)
      {
         volumeIds.add(vol.getId());
      }

      try
      {
         // The item table is queried first because revision rows are only kept when their parent
         // item was found.
         String table = ZimbraDatabase.getItemTableName(mbox, dumpster);

         String sql = "SELECT id, " + volume_field + ", size, mod_content, blob_digest " +
                      " FROM " + table +
                      " WHERE " + ZimbraDatabase.IN_THIS_MAILBOX_AND +
                      "blob_digest IS NOT NULL AND " +
                      volume_field + " IN " + ZimbraDatabase.suitableNumberOfVariables(volumeIds ) +
                      " AND id IN " + ZimbraDatabase.suitableNumberOfVariables( itemList );
         stmt = conn.prepareStatement(sql);
         // setMailboxId binds the mailbox id starting at parameter 1 and returns the next free
         // index; volume ids then item ids follow in the order their placeholders appear in the
         // SQL.
         int p = ZimbraDatabase.setMailboxId(stmt, mbox, 1);

         for( String volumeId : volumeIds )
         {
            // Volume ids are stored as strings but bound as shorts, so a non-numeric id throws and
            // ends the lookup through the outer catch.
            stmt.setShort(p++, Short.parseShort( volumeId ) );
         }

         for(Integer itemId : itemList )
         {
            stmt.setInt(p++, itemId);
         }

         rs = stmt.executeQuery();

         try
         {

            while (rs.next())
            {
               int id = rs.getInt("id");
               short volumeId = rs.getShort(volume_field);
               int revision = rs.getInt("mod_content");
               String blobDigest = rs.getString("blob_digest");
               long size = rs.getLong("size");

               BlobInfoFromDb blobInfo = new BlobInfoFromDb(
                     id,
                     size,
                     revision,
                     blobDigest,
                     mbox.getId(),
                     /*isRevision:*/ false,
                     dumpster,
                     mStoreAccessorProvider.get( String.valueOf(volumeId) )
                     );
               // A duplicate id from the query would replace the earlier entry rather than add a
               // second one.
               blobToMove.put(id, blobInfo);
            }
         }
         finally
         {
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
         }

         // Second query: revisions of the same items, filtered by the same primary volumes and
         // digest condition.
         table = ZimbraDatabase.getRevisionTableName(mbox, dumpster);

         sql = "SELECT item_id, " + volume_field + ", size, mod_content, blob_digest" +
               " FROM " + table +
               " WHERE " + ZimbraDatabase.IN_THIS_MAILBOX_AND +
               "blob_digest IS NOT NULL AND " +
               volume_field + " IN " + ZimbraDatabase.suitableNumberOfVariables(volumeIds ) +
               " AND item_id IN " + ZimbraDatabase.suitableNumberOfVariables(itemList );

         stmt = conn.prepareStatement(sql);
         p = ZimbraDatabase.setMailboxId(stmt, mbox, 1);

         for( String volumeId : volumeIds )
         {
            stmt.setShort(p++, Short.parseShort( volumeId ) );
         }

         for(Integer itemId : itemList )
         {
            stmt.setInt(p++, itemId);
         }

         rs = stmt.executeQuery();
         try
         {

            while (rs.next())
            {
               int id = rs.getInt("item_id");
               // Revisions whose item is not in the map, e.g. because the item's current blob is
               // already on a non-primary volume, are ignored.
               BlobInfoFromDb parent = blobToMove.get(id);
               if(null != parent)
               {
                  short volumeId = rs.getShort(volume_field);
                  int modContent = rs.getInt("mod_content");
                  String blobDigest = rs.getString("blob_digest");
                  long size = rs.getLong("size");

                  BlobInfoFromDb revision = new BlobInfoFromDb(
                        id,
                        size,
                        modContent,
                        blobDigest,
                        mbox.getId(),
                        /*isRevision:*/ true,
                        dumpster,
                        mStoreAccessorProvider.get( String.valueOf(volumeId) )
                  );

                  blobToMove.get(id).addRevision(revision);
               }
            }
         }
         finally
         {
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
         }
      }
      catch (Exception ex)
      {
         ZELog.powerstore.warn(ex.toString());
      }
      finally
      {
         if (conn != null)
         {
            DatabaseAccessor.quietClose(conn);
         }
      }

      // values() of the TreeMap, in ascending item id order.
      return blobToMove.values();
   }


   /**
    * Runs the copy, link, database update and delete phases for one page of blobs. Source blobs
    * are deleted only after the database update commits; if the update fails, the copies are
    * deleted instead and sources remain.
    */
   private void moveBlobs(final Mailbox mbox, Collection<BlobInfoFromDb> blobsToMove, boolean dumpster) throws ZxError, InterruptedException
   {
      // Cleared per batch so an error recorded for an earlier page does not abort this one.
      mExceptionReceiver.reset();
      mExceptionReceiver.addProcessedIO( blobsToMove.size() );

      ZELog.powerstore.info("Moving " + blobsToMove.size() + " blobs from mailbox " + mbox.getId() + " to volume " + mSecondaryVol.getId() );

      // Per-batch maps and sets are shared with the handler and the consumers running on several
      // threads, hence the concurrent collections.
      ConcurrentHashMap<String,VfsMailboxBlob> alreadyCopiedBlobs = new ConcurrentHashMap<String, VfsMailboxBlob>();
      final Set<BlobInfoFromDb> blobsToLink = new ConcurrentSet<BlobInfoFromDb>();
      ConcurrentSet<BlobInfoFromDb> blobsToUpdate = new ConcurrentSet<BlobInfoFromDb>();
      ConcurrentSet<VfsMailboxBlob> blobsToDelete = new ConcurrentSet<VfsMailboxBlob>();
      ConcurrentSet<VfsMailboxBlob> skippedBlobs = new ConcurrentSet<VfsMailboxBlob>();
      HSMBlobMoverHandler moverHandler = new HSMBlobMoverHandler(
            mMailboxManager,
            mStoreAccessorProvider,
            mVolumeSpaceLeftAudit,
            getContext(),
            mExceptionReceiver,
            alreadyCopiedBlobs,
            blobsToUpdate,
            blobsToDelete,
            skippedBlobs
            );

      ConsumerQueue<BlobInfoFromDb> copyBlobsQueue = mActivityManager.createNewConsumerQueue(
            new ConsumerQueue.Consumer<BlobInfoFromDb>() {
               @Override
               public void consume(BlobInfoFromDb srcDbItem) {
                  try
                  {
                     // Resolves the blob on the source volume recorded in the row, using the item
                     // id and mod_content revision.
                     VfsMailboxBlob srcBlob = mStoreAccessorProvider.get( srcDbItem.getVolumeId() ).
                           getMailboxBlob( mbox.getId(), srcDbItem.getItemId(), srcDbItem.getModContent() );

                     String digest;
                     try
                     {
                        // getDigest may throw for an item; the blob is then neither copied nor
                        // updated and is left on its source volume.
                        digest = srcDbItem.getDigest();
                     }
                     catch(ZxError err)
                     {
                        // expired items are dropped silently, the others are skipped with a warning
                        if(!srcDbItem.isExpired())
                        {
                           ZELog.powerstore.warn(Utils.exceptionToString(err));
                        }

                        return;
                     }
                     // copy digest and size from the database row onto the blob
                     srcBlob.setDigest(digest);
                     srcBlob.setSize(srcDbItem.getSize());

                     // no digest: nothing to copy, only the db location is updated
                     if(digest == null || digest.isEmpty())
                     {
                        // Blobs with no digest are not copied and go straight to the location
                        // update.
                        blobsToUpdate.add(srcDbItem);
                     }
                     else if( mStoreAccessorProvider.get( mSecondaryVol.getId() ).isLinkSupported() &&
                              alreadyCopiedBlobs.containsKey(digest))
                     {
                           // if a blob with the same content was already moved we just add this item
                           // to the blobsToLink list so that we will just point to that blob
                           blobsToLink.add( srcDbItem );
                     }
                     else
                     {
                        // Source and destination files share the mailbox id, item id and revision,
                        // only the volume differs.
                        String blobVolId = srcDbItem.getVolumeId();

                        final StoreAccessor sourceStoreAccessor = mStoreAccessorProvider.get( blobVolId );
                        File srcFile = sourceStoreAccessor.getVfsFile( mbox.getId(), srcDbItem.getItemId(), srcDbItem.getModContent() );

                        final StoreAccessor destinationStoreAccessor = mStoreAccessorProvider.get(mSecondaryVol.getId());
                        File dstFile = destinationStoreAccessor.
                                                              getVfsFile( mbox.getId(), srcDbItem.getItemId(), srcDbItem.getModContent());

                        /**
                         * Modify the file stream wrapper to match if the
                         * source file is gzip-compressed or not
                         * If we are using S3 the source blob is certainly compressed,
                         * so we need to be sure that gzip stream wrapper is set.
                         * Otherwise we try to check on the file itself.
                         */
                        if(
                            StoreType.S3.equals( sourceStoreAccessor.getType() ) ||
                            srcBlob.getFile().length() != srcBlob.getSize()
                        )
                        {
                           // For example a row with size 2048 whose file on disk holds 731 bytes
                           // is read through the gzip wrapper, while a matching length is read raw
                           // unless the source store is S3.
                           srcFile.setStreamWrapper(mGzipStreamWrapper);
                        }

                        if(
                            destinationStoreAccessor.isCompressed()
                            && srcBlob.getSize() >= destinationStoreAccessor.getCompressionThreshold()
                            )
                        {
                           // With a compression threshold of 4096, a 4096-byte blob is written
                           // compressed and a 4095-byte blob is written plain; an uncompressed
                           // destination volume never wraps.
                           dstFile.setStreamWrapper(mGzipStreamWrapper);
                        }

                        ZELog.powerstore.debug("Copying blob " + srcFile.getPath() + " (volume " + srcBlob.getVolumeId() + ") " + "to blob " + dstFile.getPath() + "(volume " + mSecondaryVol.getId() + ")");
                        final HSMBlobMoverHandler.CopyInfo copyInfo = new HSMBlobMoverHandler.CopyInfo(
                              srcDbItem,
                              blobVolId,
                              srcFile.getPath(),
                              mSecondaryVol.getId(),
                              dstFile.getPath(),
                              mbox.getId(),
                              srcDbItem.getItemId(),
                              srcDbItem.getModContent(),
                              srcDbItem.isRevision()
                              );

                        try
                        {
                           // syncAndGet waits for the copy to finish on this consumer thread, and
                           // the handler receives the resulting write info together with copyInfo.
                           WriteInfo writeInfo = VfsUtils.copyGetDigest( srcFile, dstFile ).syncAndGet();
                           moverHandler.handleWriteComplete(copyInfo, writeInfo );
                        }
                        catch(VfsError vfsError)
                        {
                           // Copy failures go to the handler with the same copyInfo, so it can
                           // record them in the shared sets or the receiver.
                           moverHandler.handleException(copyInfo, vfsError);
                        }
                     }
                  }
                  catch (Exception e)
                  {
                     // Any other failure for this blob is handed to the receiver instead of
                     // escaping the consumer thread.
                     mExceptionReceiver.receiveException(e);
                  }
               }
            }, CONCURRENT_OPERATIONS, MAX_QUEUED_OPERATIONS);

      try
      {
         // Revisions are queued before their parent item, e.g. item 5 with revisions r1 and r2 is
         // queued as r1, r2, item 5.
         for( BlobInfoFromDb srcDbItem: getFlattenBlobList(blobsToMove))
         {
            // Checking the receiver before each add lets an error from an earlier copy stop
            // queuing, while finish in the finally block still runs.
            mExceptionReceiver.getLastException();
            copyBlobsQueue.add(srcDbItem);
         }
      }
      finally
      {
         copyBlobsQueue.finish();
      }

      mExceptionReceiver.getLastException(); // raise if there was an error

      // link blobs
      final ConsumerQueue<BlobInfoFromDb> linkBlobsQueue = mActivityManager.createNewConsumerQueue(
            new LinkBlobsConsumer(mStoreAccessorProvider.get(mSecondaryVol.getId()), mExceptionReceiver, getContext(), alreadyCopiedBlobs, blobsToUpdate, blobsToDelete),
            CONCURRENT_OPERATIONS,
            MAX_QUEUED_OPERATIONS );

      // The link phase starts only after every copy is finished, so every copy in this batch has
      // completed before linking begins.
      try
      {
         for ( BlobInfoFromDb blobItem: blobsToLink) {
            mExceptionReceiver.getLastException();
            linkBlobsQueue.add(blobItem);
         }
      }
      finally
      {
         linkBlobsQueue.finish();
      }

      mExceptionReceiver.getLastException(); // raise if there was an error

      // Update db items with the new volume
      Connection conn = null;
      try
      {
         // All location updates for the batch go through one connection and are committed
         // together.
         conn = ZimbraDatabase.getConnectionLegacy();

         for( BlobInfoFromDb blobItem: blobsToUpdate)
         {
            // The row is pointed at the secondary volume; a false result means the row was not
            // updated, so its copy becomes a temporary blob to remove.
            boolean result = ZEPowerstoreUtils.updateDbItem(conn, mbox, blobItem, mSecondaryVol.getId(), dumpster);

            if(result)
            {
               MailboxBlob blob = blobItem.getSourceBlob();
               // Without a source blob there is nothing to delete, so the item counts as skipped
               // even though its row was updated.
               if(blob == null)
               {
                  getContext().inc("numSkippedBlobs");
                  continue;
               }

               // The primary copy is queued for deletion and the message cache entry for its
               // digest is purged.
               blobsToDelete.add( blobItem.getSourceBlob() );
               Utils.purgeMessageCache(blobItem.getDigest());

               getContext().inc("numMovedBlobs");
            }
            else
            {
               skippedBlobs.add( blobItem.getDestinationBlob() );
               getContext().inc("numSkippedBlobs");
            }
         }
         // Commit happens only after every row was processed; a ZimbraException before this point
         // discards all updates of the batch.
         conn.commit();
      }
      catch(ZimbraException e)
      {
         ZELog.powerstore.warn("Error while updating blobs location on database: " + e.getMessage());
         // Rolling back restores the original locations; if the rollback itself fails, the count
         // of affected blobs is reported and the error propagates, skipping both delete phases.
         if (conn != null) {
            try {
               //noinspection ConstantConditions
               conn.rollback();
            } catch (ZimbraException ex) {
               HSMRollbackError err = new HSMRollbackError(ex.getMessage(), blobsToUpdate.size());
               ZELog.powerstore.err(err.getMessage());
               throw err;
            }
         }

         // Since we don't delete source blobs yet, let's consider destination blob (the copy) as skipped
         for ( BlobInfoFromDb blobInfo: blobsToUpdate)
         {
            // After a rollback every copied blob becomes a temporary blob and the delete list is
            // emptied, so no source blob is deleted.
            VfsMailboxBlob b = blobInfo.getDestinationBlob();
            ZELog.powerstore.debug("Rollback: " + b.toString());
            skippedBlobs.add(b);
            blobsToDelete.clear();
         }
      }
      finally
      {
         // Cleared on success and failure so items are reread from the database with their current
         // volume.
         mbox.clearItemCache();
         if (conn != null)
         {
            DatabaseAccessor.quietClose(conn);
         }
      }


      // This is the last operation, if we get here the blobs must be deleted
      if(blobsToDelete.size() > 0) {
         // Only reached after the commit succeeded or the rollback emptied this set, so these are
         // sources whose rows now point at the secondary volume.
         ZELog.powerstore.info("Deleting: " + blobsToDelete.size() + " blobs from primary volumes.");
         deleteBlobs(blobsToDelete);
      }

      if(skippedBlobs.size() > 0) {
         // Destination copies whose row was not updated are removed so the secondary volume holds
         // no unreferenced blobs.
         ZELog.powerstore.info("Deleting: " + skippedBlobs.size() + " temporary blobs: unable to update the blob location.");
         deleteBlobs(skippedBlobs);
      }

   }

   // Try to get a list of items to be moved
   private ZxPair<Boolean, List<Integer>> getItemList(Mailbox mbox, HSMPolicy hsm, int offset, boolean dumpster)
   {
      QueryResults results = null;
      try
      {
         // Dumpster searches append is:anywhere to the policy query.
         String query = hsm.getQuery();
         if( dumpster )
         {
            query += " is:anywhere";
         }

         // Requests MAX_ITEMS + 1 results from the given offset, sorted by nothing, for the
         // policy's item types.
         results = mbox.search(
               mbox.newOperationContext(),
               query,
               hsm.getTypes(),
               SortedBy.NONE,
               MAX_ITEMS+1, offset, true, dumpster
               );

         ArrayList<Integer> itemList = new ArrayList<Integer>(MAX_ITEMS);
         int n = 0;
         // At most MAX_ITEMS ids are read even though one more was requested.
         while( (n < MAX_ITEMS) && results.hasNext() )
         {
            itemList.add(results.getNext().getItemId());
            n++;
         }

         // The more flag is true only for a full page; with exactly 10000 matches a second search
         // runs and returns an empty page that ends the loop.
         return new ZxPair<Boolean, List<Integer>>(itemList.size() == MAX_ITEMS, itemList);
      } catch(Exception ex) {
         ZELog.powerstore.warn("Failed to search '" + hsm.getQuery() + "'. Skipping mailbox " + mbox.getId());
         // A failed search yields an empty page with no more results, which ends this policy's
         // loop for the mailbox.
         return new ZxPair<Boolean, List<Integer>>( /* more */ false, Collections.<Integer>emptyList());
      }
      finally
      {
         if (results != null) {
            try {
               results.close();
            } catch (Throwable e) {
               //no-op: we don't care
            }
         }
      }
   }

   /**
    * Flattens items and their revisions into one list for the copy queue, each item after its
    * revisions.
    */
   private List<BlobInfoFromDb> getFlattenBlobList(Collection<BlobInfoFromDb> blobsToMove)
   {
      ArrayList<BlobInfoFromDb> flattenBlobList = new ArrayList<BlobInfoFromDb>();
      for(BlobInfoFromDb blobItem : blobsToMove)
      {
         for(BlobInfoFromDb revisionItem : blobItem.getRevisions())
         {
            flattenBlobList.add(revisionItem);
         }
         flattenBlobList.add(blobItem);
      }

      return flattenBlobList;
   }

  /**
    * This function will delete source blobs and wait for this operation
    *
    * @param blobsToDelete
    *
    * @throws InterruptedException
    * @throws OperationBlockingError
    */
   private void deleteBlobs(final Set<VfsMailboxBlob> blobsToDelete) throws InterruptedException, OperationBlockingError
   {
      // An empty set returns without creating a queue.
      if(blobsToDelete.isEmpty())
      {
         return;
      }

      ConsumerQueue<VfsMailboxBlob> deleteBlobsQueue = mActivityManager.createNewConsumerQueue(
            new ConsumerQueue.Consumer<VfsMailboxBlob>()
            {
               @Override
               public void consume(VfsMailboxBlob blob)
               {
                  try
                  {
                     // Each blob is deleted from the volume it is on and the call waits for
                     // completion; failures are reported to the receiver and logged, and the
                     // remaining blobs are still processed.
                     mStoreAccessorProvider.get(blob.getVolumeId()).
                           delete(blob.getMailbox().getId(), blob.getItemId(), blob.getRevision()).syncAndGet();
                  }
                  catch (Exception e)
                  {
                     mExceptionReceiver.receiveException(e);
                     ZELog.powerstore.warn(Utils.exceptionToString(e));
                  }
               }
            },
            CONCURRENT_OPERATIONS,
            MAX_QUEUED_OPERATIONS);

      try
      {
         // The receiver is checked before each add, as in the copy and link phases; finish runs in
         // the finally block either way.
         for( VfsMailboxBlob blob : blobsToDelete )
         {
            mExceptionReceiver.getLastException();
            deleteBlobsQueue.add(blob);
         }
      }
      finally
      {
         deleteBlobsQueue.finish();
      }
   }

}
