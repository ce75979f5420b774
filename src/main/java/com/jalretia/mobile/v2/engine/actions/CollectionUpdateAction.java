/*
 * Renames or moves a folder on request and records the result in the device's sync state. It first
 * resolves the requested parent id, then reads the sync state named by the key and turns it into a
 * writable copy. Next it looks up the target folder and renames it under the parent, keeping its
 * current name if none was given. On success it adds the folder to the state, persists the state
 * and encodes a Success response carrying the state's key. Each failure step logs the reason and
 * encodes the matching CollectionsSyncStatus instead.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.CollectionUpdateResponseEvent;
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
import org.openzal.zal.exceptions.AlreadyExistsException;
import org.openzal.zal.exceptions.ImmutableChangeAttempt;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Clock;

public class CollectionUpdateAction implements Action
{
  private final SyncStateStoreReader mSyncStateStoreReader;
  private final SyncStateStoreWriter mSyncStateStoreWriter;
  private final Clock mClock;
  private final MobileLogHelperFactory mMobileLogHelperFactory;
  private final Mailbox mMailbox;
  private final OperationContext mOperationContext;
  private final DeviceId mDeviceId;
  private final String mSyncStateKey;
  private final String mParentId;
  private final ItemId mServerId;
  private final String mDisplayName;

  @Inject
  public CollectionUpdateAction(
      SyncStateStoreReader syncStateStoreReader,
      SyncStateStoreWriter syncStateStoreWriter,
      Clock clock,
      MobileLogHelperFactory mobileLogHelperFactory,
      @Assisted Mailbox mailbox,
      @Assisted OperationContext operationContext,
      @Assisted DeviceId deviceId,
      @Assisted("syncStateKey") String syncStateKey,
      @Assisted("parentId") String parentId,
      @Assisted("serverId") ItemId serverId,
      @Assisted String displayName
  )
  {
    mSyncStateStoreReader = syncStateStoreReader;
    mSyncStateStoreWriter = syncStateStoreWriter;
    mClock = clock;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mMailbox = mailbox;
    mOperationContext = operationContext;
    mDeviceId = deviceId;
    mSyncStateKey = syncStateKey;
    mParentId = parentId;
    mServerId = serverId;
    mDisplayName = displayName;
  }

  @Override
  public void execute(
      AsWriter writer,
      Encoder encoder
  ) throws Exception
  {

    MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(mMailbox, mOperationContext);
    mobileLogHelper
        .add("Update folder ")
        .addFolderName(mServerId)
        .add(" for ")
        .addAccountName()
        .info();

    ItemId parentId;
    // A parent id of "0" is not parsed and is mapped to ItemId(1, 0). Every other value must parse
    // as an ItemId.
    if (mParentId.equals("0"))
    {
      parentId = new ItemId(1, 0);
    } else
    {
      try
      {
        // If the parent id cannot be parsed, the request fails with ParentNotFound before the sync
        // state is touched.
        parentId = ItemId.fromString(mParentId);
      } catch (IllegalArgumentException ex)
      {
        mobileLogHelper.add("Unable to update folder ")
            .addFolderName(mServerId)
            .add(" for ")
            .addAccountName()
            .add(". Invalid parent folder id: ")
            .add(mParentId)
            .err();
        new CollectionUpdateResponseEvent(CollectionsSyncStatus.ParentNotFound)
            .encode(writer, encoder);
        return;
      }
    }

    SyncStateWritable syncStateWritable;
    try
    {
      // The folder used to look up the state comes from the key itself, via getFolderId, not from
      // mServerId.
      SyncStateKey key = SyncStateKey.fromString(mSyncStateKey);
      syncStateWritable = mSyncStateStoreReader
          .readSyncState(
              mMailbox,
              mDeviceId,
              key,
              key.getFolderId()
          )
          .createWritableSyncState(mClock);
    } catch (Exception ex)
    {
      mobileLogHelper
          .add("Unable to update folder ")
          .addFolderName(mServerId)
          .add(" for ")
          .addAccountName()
          .add(". Invalid sync state key: ")
          .add(mSyncStateKey)
          .err();
      new CollectionUpdateResponseEvent(CollectionsSyncStatus.InvalidSynchronization)
          .encode(writer, encoder);
      return;
    }

    Folder folder;
    try
    {
      folder = mMailbox.getFolderById(mOperationContext, mServerId.getItemId());
    }catch (NoSuchItemException ex){
      mobileLogHelper
          .add("Unable to delete folder ")
          .addFolderName(mServerId)
          .add(" for ")
          .addAccountName()
          .add(". Folder not found.")
          .err();
      // Reached when the folder to update does not exist; at this point the sync state has been
      // read but not written.
      new CollectionUpdateResponseEvent(CollectionsSyncStatus.FolderNotFound)
          .encode(writer, encoder);
      return;
    }

    String displayName;
    // An empty display name keeps the folder's current name, so such a request only moves the
    // folder to the new parent.
    if (mDisplayName.isEmpty())
    {
      displayName = folder.getName();
    } else
    {
      displayName = mDisplayName;
    }

    try
    {
      // item type 1: folder
      mMailbox.rename(
          mOperationContext,
          mServerId.getItemId(),
          (byte) 1,
          displayName,
          parentId.getItemId()
      );
      // The folder's modified sequence and date are taken from the Folder fetched before the
      // rename call.
      syncStateWritable.addItem(
          mServerId,
          folder.getModifiedSequence(),
          folder.getDate()
      );
      // The state is persisted only after the rename succeeds. Any exception from the rename, or
      // from this write, skips the Success response.
      mSyncStateStoreWriter.writeSyncState(mMailbox, mDeviceId, syncStateWritable);
      new CollectionUpdateResponseEvent(
          syncStateWritable.key().toString(),
          CollectionsSyncStatus.Success
      ).encode(writer, encoder);
    } catch (ImmutableChangeAttempt ex)
    {
      mobileLogHelper
          .add("Unable to rename folder from ")
          .addFolderName(mServerId)
          .add(" to ")
          .add(displayName)
          .add(" because it's a system folder")
          .add(" for ")
          .addAccountName()
          .err();
      new CollectionUpdateResponseEvent(CollectionsSyncStatus.AlreadyExist)
          .encode(writer, encoder);
    } catch (AlreadyExistsException ex)
    {
      mobileLogHelper
          .add("Unable to rename folder from ")
          .addFolderName(mServerId)
          .add(" to ")
          .add(displayName)
          .add(" because the destination folder already exists")
          .add(" for ")
          .addAccountName()
          .err();
      new CollectionUpdateResponseEvent(CollectionsSyncStatus.AlreadyExist)
          .encode(writer, encoder);
    } catch (NoSuchItemException ex)
    {
      mobileLogHelper
          .add("Unable to update folder ")
          .addFolderName(mServerId)
          .add(" for ")
          .addAccountName()
          .addFolderName("Parent not found: ", ItemId.fromString(mParentId))
          .err();
      new CollectionUpdateResponseEvent(CollectionsSyncStatus.ParentNotFound)
          .encode(writer, encoder);
    } catch (ZimbraException ex)
    {
      mobileLogHelper
          .add("Unable to update folder ")
          .addFolderName(mServerId)
          .add(" for ")
          .addAccountName()
          .err(ex);
      new CollectionUpdateResponseEvent(CollectionsSyncStatus.ServerError)
          .encode(writer, encoder);
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }
}
