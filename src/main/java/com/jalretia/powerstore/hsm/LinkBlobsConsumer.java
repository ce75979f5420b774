/*
 * Gives a blob item a destination file by linking it to the blob already copied with the same
 * digest, instead of copying the data. On success it stores the new blob on the item, increments
 * numLinkedBlobs, adds the item to the shared update set and adds its current mailbox blob to the
 * delete set. On a ZxError it logs, skips the item and reports the error unless the item is
 * expired.
 */
package com.jalretia.powerstore.hsm;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELegacyOperationContext;
import com.jalretia.lib.activities.ConsumerQueue;
import com.jalretia.lib.log.ZELog;
import com.jalretia.powerstore.BlobInfoFromDb;
import com.jalretia.powerstore.StoreAccessor;
import com.jalretia.powerstore.VfsMailboxBlob;

import io.netty.util.internal.ConcurrentSet;

import java.util.concurrent.ConcurrentHashMap;

public class LinkBlobsConsumer implements ConsumerQueue.Consumer<BlobInfoFromDb>
{

  private final BlobMoverExceptionReceiver                mExceptionReceiver;
  private final ZELegacyOperationContext                  mContext;
  private final ConcurrentHashMap<String, VfsMailboxBlob> mAlreadyCopiedBlobs;
  private final ConcurrentSet<BlobInfoFromDb>             mBlobToUpdate;
  private final ConcurrentSet<VfsMailboxBlob>             mBlobToDelete;
  private final StoreAccessor                             mStoreAccessor;

  public LinkBlobsConsumer(
    StoreAccessor storeAccessor,
    BlobMoverExceptionReceiver exceptionReceiver,
    ZELegacyOperationContext context,
    ConcurrentHashMap<String, VfsMailboxBlob> alreadyCopiedBlobs,
    ConcurrentSet<BlobInfoFromDb> blobToUpdate,
    ConcurrentSet<VfsMailboxBlob> blobToDelete
  )
  {
    mStoreAccessor = storeAccessor;
    mExceptionReceiver = exceptionReceiver;
    mContext = context;
    mAlreadyCopiedBlobs = alreadyCopiedBlobs;
    mBlobToUpdate = blobToUpdate;
    mBlobToDelete = blobToDelete;
  }

  public void consume( BlobInfoFromDb blobItem )
  {
    try
    {
      // The digest key is the same one the copy phase used to choose linking.
      VfsMailboxBlob alreadyCopiedBlob = mAlreadyCopiedBlobs.get( blobItem.getDigest() );
      VfsMailboxBlob destinationBlob = mStoreAccessor.link(
        alreadyCopiedBlob,
        blobItem.getMailbox(),
        blobItem.getItemId(),
        blobItem.getModContent()
      );
      // The destination is set before the item enters the update set, because the update phase
      // reads getDestinationBlob from it.
      blobItem.setDestinationBlob(destinationBlob);
      mContext.inc( "numLinkedBlobs" );
      mBlobToUpdate.add(blobItem);
      mBlobToDelete.add(blobItem.getMailboxBlob());
    }
    catch( ZxError error )
    {
      ZELog.powerstore.warn( "Failed to link " + blobItem.getItemId() + " of mailbox " +
                             blobItem.getMailboxId() + " from volume " + blobItem.getVolumeId() +
                             ": " +  error.getMessage() + ". Skipping."
      );
      // Expired items are only logged.
      if( !blobItem.isExpired() )
      {
        mExceptionReceiver.receiveException( error );
      }
    }
  }
}
