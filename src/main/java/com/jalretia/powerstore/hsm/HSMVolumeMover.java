/*
 * Moves mailbox blobs from a source store to a destination store, one mailbox at a time. moveBlobs
 * opens a repeatable-read connection and walks HSMBlobInfoIterator batches, each grouped by
 * mailbox id, passing each mailbox's list to copyBlobs. copyBlobs works in fixed phases: a
 * concurrent copy queue, then a concurrent link queue for blobs whose digest was already copied,
 * then one database transaction that repoints items, and finally deleteBlobs removes source or
 * orphaned destination files. The concurrent sets created in copyBlobs are shared with
 * HSMBlobMoverHandler and LinkBlobsConsumer, and each set is read only after the queue that fills
 * it has finished. mExceptionReceiver is reset for each mailbox and called between items and
 * phases.
 */
package com.jalretia.powerstore.hsm;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.HSMRollbackError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.RetrievingItemsToMoveError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELegacyOperationContext;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ConsumerQueue;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.op.ZEOperation;
import com.jalretia.powerstore.BlobInfoFromDb;
import com.jalretia.powerstore.StoreAccessor;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.StoreType;
import com.jalretia.powerstore.VfsMailboxBlob;
import com.jalretia.powerstore.VolumeSpaceLeftAudit;
import com.jalretia.powerstore.ZEPowerstoreUtils;

import io.netty.util.internal.ConcurrentSet;

import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxBlob;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;
import org.openzal.zal.lib.ZimbraVersion;

public class HSMVolumeMover {

  private final VolumeSpaceLeftAudit    mVolumeSpaceLeftAudit;
  private final GzipStreamWrapper       mGzipStreamWrapper;

  /**
   * Passed as the worker-count argument to every ConsumerQueue created here.
   */
  private static final int CONCURRENT_OPERATIONS = 10;
  /**
   * Passed as the queue-size argument to every ConsumerQueue created here.
   */
  private static final int MAX_QUEUED_OPERATIONS = 100;
  /**
   * After this many copies in a mailbox, across all workers, the copy consumer reports feedback
   * and checks the operation state, then restarts the count.
   */
  private static final int ITEMS_TO_NOTIFY       = 50;

  private final ZEOperation            mOp;
  private final ActivityManager        mActivityManager;
  private final StoreAccessorProvider  mStoreAccessorProvider;
  private final MailboxManager         mMailboxManager;
  /**
   * Shared by the copy, link and delete queues and by the handler; copyBlobs resets it for each
   * mailbox.
   */
  private final BlobMoverExceptionReceiver mExceptionReceiver;

  private ZELegacyOperationContext getContext()
  {
    return mOp.getContext();
  }

  public HSMVolumeMover(
    ZEOperation op,
    ActivityManager activityManager,
    StoreAccessorProvider storeAccessorProvider,
    VolumeSpaceLeftAudit volumeSpaceLeftAudit,
    MailboxManager mailboxManager,
    BlobMoverExceptionReceiver exceptionReceiver,
    GzipStreamWrapper gzipStreamWrapper)
  {
    mOp                   = op;
    mActivityManager      = activityManager;
    mStoreAccessorProvider = storeAccessorProvider;
    mMailboxManager       = mailboxManager;
    mExceptionReceiver    = exceptionReceiver;
    mVolumeSpaceLeftAudit = volumeSpaceLeftAudit;
    mGzipStreamWrapper    = gzipStreamWrapper;
  }

  /**
   * Delegates with dumpster set to false.
   */
  public void moveBlobs(
    final StoreAccessor srcVolume,
    final StoreAccessor dstVolume
  )
    throws ZxError, ZimbraException, InterruptedException
  {
    moveBlobs(srcVolume, dstVolume, false);
  }


  /**
   * Builds the blob iterator under the mailbox synchronizer, then processes each mailbox of each
   * batch outside the lock. The read connection is always closed at the end, both on success and
   * on failure.
   */
  public void moveBlobs(
    final StoreAccessor srcVolume,
    final StoreAccessor dstVolume,
    boolean dumpster
  )
    throws ZxError, ZimbraException, InterruptedException
  {
    HSMBlobInfoIterator  blobIterator;
    int       oldMboxId;
    Connection readConnection = null;
    try
    {
      // Getting the connection, setting its isolation and building the iterator all happen while
      // holding the shared mailbox synchronizer lock.
      synchronized(ZimbraDatabase.getMailboxSynchronizer())
      {
        readConnection = ZimbraDatabase.getConnectionLegacy();
        // Repeatable read keeps rows that the iterator has already read from changing if it reads
        // them again across later batches on this connection.
        readConnection.setTransactionIsolation( java.sql.Connection.TRANSACTION_REPEATABLE_READ );
        blobIterator = new HSMBlobInfoIterator(
          mOp,
          readConnection,
          ZEPowerstoreUtils.getMailboxIds(readConnection),
          srcVolume,
          ZimbraVersion.current.isAtLeast(7)
        );
        // Starting at -1 makes the first mailbox count as a change, unless its id is -1.
        oldMboxId = -1;
      }
    }
    catch(SQLException ex)
    {
      // The finally block below is not reached from here, so the connection is closed before the
      // SQL error is rethrown as RetrievingItemsToMoveError.
      DatabaseAccessor.quietClose(readConnection);
      ZxError newEx = new RetrievingItemsToMoveError(ex.getMessage());
      ZELog.powerstore.err(mOp, newEx.toString());
      throw newEx;
    }

    try
    {
      while( blobIterator.hasNext() )
      {
        LinkedHashMap < Integer, LinkedList<BlobInfoFromDb> >itemsToMove;
        // Each batch maps mailbox ids to their blob lists; LinkedHashMap keeps the keys in
        // insertion order.
        itemsToMove = blobIterator.next();
        Integer mboxId;
        Collection<BlobInfoFromDb> itemList;
        for( Iterator<Integer> it = itemsToMove.keySet().iterator(); it.hasNext(); )
        {
          Mailbox mbox;
          mboxId = it.next();

          // Count the mailbox only when it differs from the previous one
          oldMboxId = onMailboxChanged(oldMboxId, mboxId, srcVolume);
          ZELog.powerstore.info(mOp, "Processing mailbox "+mboxId);

          try
          {
            // A mailbox that cannot be loaded is logged and skipped, and its blobs stay where they
            // are.
            mbox = Mailbox.getById(mboxId);
          }
          catch(ZimbraException ex)
          {
            ZELog.powerstore.warn(mOp, "Skipping mailbox "+mboxId+": "+ex.getMessage());
            continue;
          }

          itemList = itemsToMove.get(mboxId);
          copyBlobs(mbox, itemList, dstVolume, mOp);
          // Progress is reported and the operation state is checked once per mailbox.
          mOp.feedback();
          mOp.checkOperationState();
        }
      }
      blobIterator.close();
    }

    finally
    {
      DatabaseAccessor.quietClose(readConnection);
    }
  }

  /**
   * Increments numCheckedMailbox only when the id changes, and returns the id as the new previous
   * id. A mailbox can appear at the end of one batch and the start of the next: ids 5, 5, 7 give a
   * count of 2.
   */
  private int onMailboxChanged(int oldMboxId, int mboxId, StoreAccessor srcVolume)
    throws OperationBlockingError
  {
    if (oldMboxId != mboxId)
    {
      getContext().inc("numCheckedMailbox");
    }

    return mboxId;
  }

  /**
   * Copies or links every blob of one mailbox, repoints the items in one transaction, then deletes
   * the files that are no longer referenced. Each phase waits until its queue has finished before
   * the next phase starts.
   */
  private void copyBlobs(
    final Mailbox mbox,
    Collection<BlobInfoFromDb> blobsToMove,
    final StoreAccessor destinationStoreAccessor,
    final ZEOperation op)
    throws ZxError, InterruptedException
  {
    ZELog.powerstore.info(mOp, "Moving "+blobsToMove.size()+" blobs from mailbox "+mbox.getId()+" to volume "+destinationStoreAccessor.getVolumeName());

    final ConcurrentSet<VfsMailboxBlob> blobToDelete = new ConcurrentSet<VfsMailboxBlob>();
    final ConcurrentSet<BlobInfoFromDb> blobToUpdate = new ConcurrentSet<BlobInfoFromDb>();
    final ConcurrentSet<VfsMailboxBlob> blobSkipped  = new ConcurrentSet<VfsMailboxBlob>();
    // Filled concurrently by copy workers and read only after the copy queue finishes.
    Collection<BlobInfoFromDb> blobToLink   = new ConcurrentLinkedQueue<BlobInfoFromDb>();
    // Maps a digest to a blob already written to the destination. The copy consumer checks it to
    // decide whether to link, and LinkBlobsConsumer reads it to find the link source.
    final ConcurrentHashMap<String, VfsMailboxBlob> alreadyCopiedBlobs = new ConcurrentHashMap<String, VfsMailboxBlob>();
    HSMBlobMoverHandler moverHandler = new HSMBlobMoverHandler(
            mMailboxManager, mStoreAccessorProvider,
            mVolumeSpaceLeftAudit,
            getContext(),
            mExceptionReceiver,
            alreadyCopiedBlobs,
            blobToUpdate,
            blobToDelete,
            blobSkipped
    );

    final AtomicInteger counter = new AtomicInteger();

    // Runs on up to CONCURRENT_OPERATIONS workers. Any exception not handled inside goes to the
    // outer catch, which reports it only for items that are not expired.
    ConsumerQueue<BlobInfoFromDb> copyBlobsQueue = mActivityManager.createNewConsumerQueue(new ConsumerQueue.Consumer<BlobInfoFromDb>() {
      public void consume(BlobInfoFromDb srcDbItem)
      {
        try
        {
          // Called before each item, the same way the enqueue loops call it.
          mExceptionReceiver.getLastException();

          String blobVolId = srcDbItem.getVolumeId();
          final StoreAccessor sourceStoreAccessor = mStoreAccessorProvider.get(blobVolId);

          //prepare src blob
          VfsMailboxBlob srcBlob = sourceStoreAccessor.getMailboxBlob(
                  mbox.getId(),
                  srcDbItem.getItemId(),
                  srcDbItem.getModContent()
          );
          String digest;
          try
          {
            // If the digest cannot be read, the item is dropped from this run. A warning is logged
            // only when the item is not expired.
            digest = srcDbItem.getDigest();
          }
          catch(ZxError err)
          {
            if (!srcDbItem.isExpired())
            {
              ZELog.powerstore.warn(Utils.exceptionToString(err));
            }
            return;
          }
          srcBlob.setDigest(digest);
          srcBlob.setSize(srcDbItem.getSize());
          // An item with a null or empty digest is not copied; it goes straight to the
          // database-update set.
          if(digest==null ||digest.isEmpty())
          {
            blobToUpdate.add(srcDbItem);
          }
          else
          {
            // Linking needs both destination support and an earlier copy with the same digest;
            // otherwise the blob is copied.
            if( destinationStoreAccessor.isLinkSupported() &&
                alreadyCopiedBlobs.containsKey(digest))
            {
              // Blob has already been copied: we create a new link
              blobToLink.add(srcDbItem);
            }
            else
            {
              File srcFile = srcBlob.getLocalBlob().getVfsFile();
              File dstFile = destinationStoreAccessor.getVfsFile(
                      mbox.getId(),
                      srcDbItem.getItemId(),
                      srcDbItem.getModContent()
              );

              // The gzip wrapper is put on the source when it is on S3, or when the real file size
              // differs from the size recorded in the database (for example, 420 bytes on disk
              // against 1000 recorded).
              if(  StoreType.S3.equals(sourceStoreAccessor.getType())
                 ||srcFile.size().syncAndGet() != srcBlob.getSize()
                )
              {
                // Need to apply a Gzip fix
                srcFile.setStreamWrapper(mGzipStreamWrapper);
              }

              // The destination is compressed only at or above the threshold. With a threshold of
              // 4096, a 4096-byte blob is gzipped and a 4095-byte blob is not.
              if( destinationStoreAccessor.isCompressed() &&
                  srcBlob.getSize() >= destinationStoreAccessor.getCompressionThreshold() )
              {
                // Need to apply a Gzip
                dstFile.setStreamWrapper(mGzipStreamWrapper);
              }

              // The inode check runs only on version 8 or later, and only when both stores are
              // LOCAL.
              if( ZimbraVersion.current.isAtLeast(8))
              {
                // When source and destination are on the same local device the
                // source and destination blob files may be the same inode:
                // skip copying a blob upon itself
                try {
                  if ((StoreType.LOCAL.equals(sourceStoreAccessor.getType()) &&
                       StoreType.LOCAL.equals(destinationStoreAccessor.getType())) &&
                      hasBlobsFileSameInode( srcBlob, destinationStoreAccessor, mbox ) )
                  {
                    StringBuilder msg = new StringBuilder();
                    msg.append("Avoid to copy ").append(srcBlob.getItemId())
                        .append(" of mailbox ").append( mbox.getId())
                        .append(" upon itself. Skipping...");
                    ZELog.powerstore.warn( msg.toString() );
                    return;
                  }
                }catch(VfsError ex){
                  if (!srcDbItem.isExpired())
                  {
                    mExceptionReceiver.receiveException(ex);
                  }
                }
              }

              ZELog.powerstore.debug("Copying blob "+srcFile.getPath()+" (volume "+srcBlob.getVolumeId()+") to blob "+dstFile.getPath()+"(volume "+destinationStoreAccessor.getVolumeId()+")");
              // Bundles the source and destination volume ids, paths and item identity so the
              // handler can record the result.
              final HSMBlobMoverHandler.CopyInfo copyInfo = new HSMBlobMoverHandler.CopyInfo(
                      srcDbItem,
                      blobVolId,
                      srcFile.getPath(),
                      destinationStoreAccessor.getVolumeId(),
                      dstFile.getPath(),
                      mbox.getId(),
                      srcDbItem.getItemId(),
                      srcDbItem.getModContent(),
                      srcDbItem.isRevision()
              );
              try
              {
                // Copies synchronously while computing the digest. Any failure goes to
                // handleException instead of the outer catch, so one bad copy does not stop this
                // worker.
                WriteInfo writeInfo = VfsUtils.copyGetDigest(srcFile, dstFile).syncAndGet();
                moverHandler.handleWriteComplete(copyInfo, writeInfo);
              }
              catch(Exception e)
              {
                moverHandler.handleException(copyInfo, e);
              }
              // The counter is shared by all workers, so feedback follows the total number of
              // copies, not the copies made by one worker.
              if(counter.incrementAndGet() == ITEMS_TO_NOTIFY)
              {
                op.feedback();
                op.checkOperationState();
                counter.set(0);
              }
            }
          }
        }
        catch(Exception e)
        {
          if (!srcDbItem.isExpired())
          {
            mExceptionReceiver.receiveException(e);
          }
        }
      }
    }, CONCURRENT_OPERATIONS, MAX_QUEUED_OPERATIONS);

    // The exception state is cleared for this mailbox, and the full item count is added to the
    // processed IO.
    mExceptionReceiver.reset();
    mExceptionReceiver.addProcessedIO(blobsToMove.size());
    try
    {
      for (BlobInfoFromDb srcDbItem : blobsToMove)
      {
        mExceptionReceiver.getLastException();
        copyBlobsQueue.add(srcDbItem);
      }
    }
    finally
    {
      ZELog.powerstore.debug(mOp, "Waiting for all IO operations.");
      // Runs even if enqueueing throws, so the copy queue is always finished; the log line
      // describes it as waiting for the queued operations.
      copyBlobsQueue.finish();
    }

    mExceptionReceiver.getLastException();

    // Starts only after the copy queue has finished, so every copy has already gone through the
    // handler before linking begins.
    ConsumerQueue<BlobInfoFromDb> linkBlobsQueue = mActivityManager.createNewConsumerQueue(new LinkBlobsConsumer(
      destinationStoreAccessor,
      mExceptionReceiver,
      getContext(),
      alreadyCopiedBlobs,
      blobToUpdate,
      blobToDelete
    ), CONCURRENT_OPERATIONS, MAX_QUEUED_OPERATIONS);

    counter.set(0);
    try
    {
      for (BlobInfoFromDb blobItem : blobToLink)
      {
        mExceptionReceiver.getLastException();
        linkBlobsQueue.add(blobItem);
      }
    }
    finally
    {
      linkBlobsQueue.finish();
    }

    mExceptionReceiver.getLastException();

    Connection conn = null;
    try
    {
      // All location updates share one connection and are committed together.
      conn = ZimbraDatabase.getConnectionLegacy();
      for( BlobInfoFromDb blobItem : blobToUpdate)
      {
        // On success, the old source blob is queued for deletion, the message cache for its digest
        // is purged and numMovedBlobs is incremented. On failure, the new destination blob is
        // queued as a temporary file to remove.
        if( ZEPowerstoreUtils.updateDbItem(
                conn,
                mbox,
                blobItem,
                destinationStoreAccessor.getVolumeId(),
                blobItem.isDumpster()
            )
          )
        {
          VfsMailboxBlob blob = blobItem.getSourceBlob();
          if(blob!=null)
          {
            blobToDelete.add(blob);
            Utils.purgeMessageCache(blobItem.getDigest());
            getContext().inc("numMovedBlobs");
          }
        }
        else
        {
          // Delete the new (temporary) blob
          blobSkipped.add(blobItem.getDestinationBlob());
          getContext().inc("numSkippedBlobs");
        }
      }
      conn.commit();
    }
    catch(ZimbraException ex)
    {
      ZELog.powerstore.warn(mOp, "Error while updating blobs location on database: "+ex.getMessage());
      // Database rollback and delete file blobs
      if( conn != null )
      {
        try
        {
          conn.rollback();
        }
        catch(ZimbraException e)
        {
          HSMRollbackError err = new HSMRollbackError(ex.getMessage(), blobToUpdate.size());
          ZELog.powerstore.err(err.getMessage());
          throw err;
        }
      }
      // After a rollback, every destination copy is queued for removal and the source deletions
      // are dropped, so the source files are kept.
      for(BlobInfoFromDb blobInfo: blobToUpdate)
      {
        blobSkipped.add(blobInfo.getDestinationBlob());
        blobToDelete.clear();
      }
    }

    finally
    {
      // The mailbox item cache is cleared whether the update committed or not.
      mbox.clearItemCache();

      if( conn !=null ) DatabaseAccessor.quietClose(conn);
    }


    // Deletion happens only after the commit or rollback, and the deleted count is the set size
    // minus the blobs that failed.
    if( blobToDelete.size()>0 )
    {
      ZELog.powerstore.info(mOp, "Deleting: "+blobToDelete.size()+" blobs from source volume...");
      Collection<VfsMailboxBlob> undeleteBlobs = deleteBlobs(blobToDelete);
      ZELog.powerstore.info(mOp, "Deleted: "+(blobToDelete.size()-undeleteBlobs.size())+" blobs from source volume...");
    }

    if( blobSkipped.size()>0 )
    {
      ZELog.powerstore.info(mOp, "Deleting: "+blobSkipped.size()+" temporary blobs: unable to update the blob location.");
      Collection<VfsMailboxBlob> undeleteBlobs = deleteBlobs(blobSkipped);
      ZELog.powerstore.info(mOp, "Deleted: "+(blobSkipped.size()-undeleteBlobs.size())+" temporary blobs...");
    }
  }

  /**
   * Builds the destination path from the destination mailbox id and the source item id and
   * revision. It returns false if no file exists there; otherwise it asks Files.isSameFile. An
   * IOException is rethrown as VfsError.
   */
  private boolean hasBlobsFileSameInode(
    MailboxBlob srcBlob,
    StoreAccessor destinationVolume,
    Mailbox destinationMbox
  )
    throws VfsError
  {
    java.io.File srcBlobFile = srcBlob.getLocalBlob().getFile();

    String dstBlobPath = destinationVolume.buildPath(destinationMbox.getId(),
      srcBlob.getItemId(), srcBlob.getRevision()).toString();

    java.io.File dstBlobFile = new java.io.File(dstBlobPath);

    if( !dstBlobFile.exists() )
    {
      return false;
    }

    try {
      return Files.isSameFile(
          dstBlobFile.toPath(),
          srcBlobFile.toPath()
      );
    } catch (IOException e) {
      throw new VfsError(e);
    }
  }

  /**
   * Deletes the blobs concurrently and returns those whose deletion failed. Each failure is also
   * reported and logged. An empty set returns an empty list without creating a queue.
   */
  private Collection<VfsMailboxBlob> deleteBlobs(
          Set<VfsMailboxBlob> blobsToDelete
  )
    throws InterruptedException,
           OperationBlockingError
  {
    if(blobsToDelete.isEmpty())
    {
      return Collections.emptyList();
    }
    final Collection<VfsMailboxBlob> undeleteBlobs = new ConcurrentLinkedQueue<VfsMailboxBlob>();
    ConsumerQueue<VfsMailboxBlob> deleteBlobsQueue = mActivityManager.createNewConsumerQueue(new ConsumerQueue.Consumer<VfsMailboxBlob>() {
      public void consume(VfsMailboxBlob blob)
      {
        try
        {
          mStoreAccessorProvider.get(blob.getVolumeId())
                  .delete(blob.getMailbox().getId(), blob.getItemId(), blob.getRevision())
                  .syncAndGet();
        }
        catch(Exception e)
        {
          mExceptionReceiver.receiveException(e);
          ZELog.powerstore.warn(Utils.exceptionToString(e));
          undeleteBlobs.add(blob);
        }
      }
    }, CONCURRENT_OPERATIONS, MAX_QUEUED_OPERATIONS);
    try
    {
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

    return undeleteBlobs;
  }
}
