/*
 * Handles a client request to delete a folder. After loading the sync state named by the client's
 * key, it looks up the target folder and folder 3, permanently deleting the target if folder 3 is
 * its parent and otherwise moving it under folder 3. Only after the mailbox operation succeeds is
 * the folder removed from the sync state, the state written back, and a success
 * `CollectionDeleteEvent` with the new key encoded. Known failures become status-only events.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.CollectionDeleteEvent;
import com.jalretia.mobile.v2.as.events.types.CollectionsSyncStatus;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreReader;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreWriter;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;

import org.openzal.zal.Folder;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.exceptions.ImmutableChangeAttempt;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Clock;

public class CollectionDeleteAction implements Action
{

  private final  SyncStateStoreReader   mSyncStateStoreReader;
  private final  MobileLogHelperFactory mMobileLogHelperFactory;
  private final  Mailbox                mMailbox;
  private final  OperationContext       mOperationContext;
  private final  SyncStateStoreWriter   mSyncStateStoreWriter;
  private final  Clock                  mClock;
  private final  DeviceId               mDeviceId;
  private final  String                 mSyncStateKey;
  private final  String                 mCollectionId;

  @Inject
  public CollectionDeleteAction(
    SyncStateStoreReader syncStateStoreReader,
    SyncStateStoreWriter syncStateStoreWriter,
    Clock clock,
    MobileLogHelperFactory mobileLogHelperFactory,
    @Assisted Mailbox mailbox,
    @Assisted OperationContext operationContext,
    @Assisted DeviceId deviceId,
    @Assisted("syncStateKey") String syncStateKey,
    @Assisted("collectionId") String collectionId)
  {

    mSyncStateStoreReader = syncStateStoreReader;
    mSyncStateStoreWriter = syncStateStoreWriter;
    mClock                = clock;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mMailbox                = mailbox;
    mOperationContext       = operationContext;
    mDeviceId               = deviceId;
    mSyncStateKey           = syncStateKey;
    mCollectionId           = collectionId;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder)
    throws Exception
  {
    MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(mMailbox, mOperationContext);
    mobileLogHelper
      .add("Remove folder ").addFolderName(ItemId.fromString(mCollectionId))
      .add(" for ").addAccountName()
      .info();

    ItemId folderId = ItemId.fromString(mCollectionId);
    SyncStateWritable syncStateWritable;

    try
    {
      // Any error while parsing the key or reading the stored state becomes
      // `InvalidSynchronization`, and the mailbox is not touched.
      SyncStateKey key = SyncStateKey.fromString(mSyncStateKey);
      syncStateWritable = mSyncStateStoreReader
        .readSyncState( mMailbox, mDeviceId, key, key.getFolderId() )
        .createWritableSyncState( mClock)
      ;

    }
    catch( Exception e )
    {
      mobileLogHelper
        .add("Unable to delete folder ").addFolderName(ItemId.fromString(mCollectionId))
        .add(" for ")                 .addAccountName()
        .add(". Invalid sync state: ").add(mSyncStateKey)
        .err( e );
      new CollectionDeleteEvent(CollectionsSyncStatus.InvalidSynchronization).encode(writer, encoder);
      return;
    }


    try
    {
      // Looking up the target first means a missing folder raises `NoSuchItemException` before any
      // delete or move is attempted.
      Folder folder = mMailbox.getFolderById(mOperationContext, folderId.getItemId());
      // folder id 3 is the trash
      Folder trashFolder = mMailbox.getFolderById(mOperationContext, 3);

      // The choice of delete versus move depends only on whether `isParentOf` holds for folder 3
      // and the target. A folder already there is deleted outright, so repeating a delete does not
      // leave it in place.
      if (trashFolder.isParentOf(folder))
      {
        ZELog.mobile.info("Removing folder " + folder.getPath() + " and its subfolders which is already in trash");
        mMailbox.delete( mOperationContext, folderId.getItemId(), (byte) 1);
      }
      else
      {
        ZELog.mobile.info("Moving folder " + folder.getPath() + " in trash");
        mMailbox.move( mOperationContext, folderId.getItemId(), (byte) 1, 3);
      }
      // Reached only if the delete or move did not throw, so the sync state keeps the folder
      // whenever the mailbox operation fails.
      syncStateWritable.removeItem(folderId);
      mSyncStateStoreWriter.writeSyncState(mMailbox,mDeviceId,syncStateWritable);
      new CollectionDeleteEvent(
        syncStateWritable.key().toString(),
        CollectionsSyncStatus.Success
      ).encode(writer,encoder);
    }
    catch(NoSuchItemException ex)
    {
      // A missing target folder is reported with the `ParentNotFound` status.
      mobileLogHelper
        .add("Unable to delete folder ").addFolderName("", ItemId.fromString(mCollectionId))
        .add(" for ")                 .addAccountName()
        .add(". Folder not found.")
        .err(ex);
      new CollectionDeleteEvent(CollectionsSyncStatus.ParentNotFound).encode(writer,encoder);
    }
    catch (ImmutableChangeAttempt ex)
    {
      // Logged without the exception and answered with `SpecialSystemFolder`, so the client learns
      // the folder cannot be removed.
      mobileLogHelper
        .add("Unable to delete folder ").addFolderName("", ItemId.fromString(mCollectionId))
        .add(" for ")                 .addAccountName()
        .add(". Folder is a system folder.")
        .err();
      new CollectionDeleteEvent(CollectionsSyncStatus.SpecialSystemFolder).encode(writer,encoder);
    }
    catch(ZimbraException ex)
    {
      // Any other mailbox error is logged with its cause and reported as `ServerError`; the sync
      // state is left as stored.
      mobileLogHelper
        .add("Unable to delete folder ").addFolderName("", ItemId.fromString(mCollectionId))
        .add(" for ")                 .addAccountName()
        .err(ex);
      new CollectionDeleteEvent(CollectionsSyncStatus.ServerError).encode(writer,encoder);
    }
  }
}
