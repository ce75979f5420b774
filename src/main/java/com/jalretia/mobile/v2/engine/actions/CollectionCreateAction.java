/*
 * Handles a client request to create a folder. It validates the sync state key, loads the stored
 * sync state for that key and makes it writable, then checks the name and folder type before
 * calling `Mailbox.createFolder`. On success the new folder is added to the sync state, the state
 * is persisted, and a `CollectionCreateEvent` carrying the new key and folder id is encoded. Every
 * failure path encodes a status-only event instead of throwing, except exceptions outside the
 * handled types.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.utils.EASToZimbraFolder;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.CollectionCreateEvent;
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
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.exceptions.AlreadyExistsException;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Clock;

public class CollectionCreateAction implements Action
{

  /**
   * Fixed creation arguments: every created folder gets zero attributes, zero flags, the red color
   * and no URL.
   */
  private static final byte        EMPTY_ATTRIBUTES  = 0;
  private static final int         EMPTY_FLAGS       = 0;
  private static final String      NO_URL            = null;
  private final  SyncStateStoreReader    mSyncStateStoreReader;
  private final  SyncStateStoreWriter    mSyncStateStoreWriter;
  private final  Clock                   mClock;
  private final  MobileLogHelperFactory  mMobileLogHelperFactory;
  private final  Mailbox                 mMailbox;
  private final  OperationContext        mOperationContext;
  private final  DeviceId                mDeviceId;
  private final  String                  mSyncStateKey;
  private final  ItemId mParentId;
  private final  int                     mFolderType;
  private final  String                  mDisplayName;

  @Inject
  public CollectionCreateAction(
    SyncStateStoreReader syncStateStoreReader,
    SyncStateStoreWriter syncStateStoreWriter,
    Clock clock,
    MobileLogHelperFactory mobileLogHelperFactory,
    @Assisted Mailbox mailbox,
    @Assisted OperationContext operationContext,
    @Assisted DeviceId deviceId,
    @Assisted("syncStateKey") String syncStateKey,
    @Assisted("parentId") String parentId,
    @Assisted int folderType,
    @Assisted("displayName") String displayName)
  {

    mSyncStateStoreReader = syncStateStoreReader;
    mSyncStateStoreWriter = syncStateStoreWriter;
    mClock                = clock;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mMailbox                = mailbox;
    mOperationContext       = operationContext;
    mDeviceId               = deviceId;
    mSyncStateKey           = syncStateKey;
    // The parent id is parsed here at construction, outside `execute`'s error handling.
    mParentId = ItemId.fromString(parentId);
    mFolderType             = folderType;
    mDisplayName            = displayName;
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

    // Logged before any validation, so rejected requests are also recorded; the logs show the
    // requested parent, not the substituted one below.
    mobileLogHelper
      .add("Creating new folder named "  ).add(mDisplayName)
      .add(" for "                     ).addAccountName()
      .addFolderName(" under "         , mParentId)
      .info()
    ;

    // An empty key is rejected before parsing, so it yields `MalformedRequest` rather than
    // `InvalidSynchronization`.
    if(mSyncStateKey.isEmpty())
    {
      mobileLogHelper
        .add("Malformed sync state key " + mSyncStateKey)
        .add(" for user "                               ).addAccountName()
        .warn();
      new CollectionCreateEvent(CollectionsSyncStatus.MalformedRequest).encode(writer, encoder);
      return;
    }

    SyncStateWritable syncStateWritable;
    try
    {
      // Any failure to parse the key or read the stored state is caught below and reported as
      // `InvalidSynchronization`. Because this runs before the name and type checks, a bad key
      // takes precedence over a bad name.
      SyncStateKey key = SyncStateKey.fromString(mSyncStateKey);
      syncStateWritable = mSyncStateStoreReader
        .readSyncState(mMailbox, mDeviceId, key, key.getFolderId())
        .createWritableSyncState(mClock);
    }
    catch (Exception e)
    {
      mobileLogHelper
        .add("Invalid sync state key " + mSyncStateKey)
        .add(" for user " ).addAccountName()
        .warn(e);
      new CollectionCreateEvent(CollectionsSyncStatus.InvalidSynchronization).encode(writer, encoder);
      return;
    }
    ItemId parentId;
    // A parent equal to `ItemId(0,0)` is replaced by `ItemId(1,0)` before the folder is created;
    // any other parent is used as given.
    if(mParentId.equals(new ItemId(0,0)))
      parentId = new ItemId(1,0);
    else
      parentId = mParentId;

    try
    {
      // An empty display name is rejected without touching the mailbox or the sync state.
      if(mDisplayName.isEmpty())
      {
        new CollectionCreateEvent(CollectionsSyncStatus.MalformedRequest).encode(writer,encoder);
        return;
      }

      // only user-created folder types (above 11) may be created by the client
      if(mFolderType<=11)
      {
        new CollectionCreateEvent(CollectionsSyncStatus.MalformedRequest).encode(writer,encoder);
        return;
      }

      byte type =  EASToZimbraFolder.convActiveSyncFolderTypeToZimbraType(mFolderType);
      // A -1 result from the converter means no mailbox folder type applies, answered with
      // `SpecialSystemFolder`.
      if(type == -1)
      {
        new CollectionCreateEvent(CollectionsSyncStatus.SpecialSystemFolder).encode(writer,encoder);
        return;
      }
      Folder folder = mMailbox.createFolder(
        mOperationContext,
        mDisplayName,
        parentId.getItemId(),
        EMPTY_ATTRIBUTES,
        type,
        EMPTY_FLAGS,
        Item.Color.RED,
        NO_URL
      );

      // The sync state is updated and written only after the folder exists, so a failed create
      // leaves the stored state unchanged; the recorded sequence and date come from the created
      // folder.
      ItemId itemId = new ItemId(folder.getId());
      syncStateWritable.addItem(itemId, folder.getModifiedSequence(), folder.getDate());
      mSyncStateStoreWriter.writeSyncState(mMailbox,mDeviceId,syncStateWritable);

      // The response carries the key of the writable sync state, which is the key the client must
      // use next, plus the new folder's id.
      new CollectionCreateEvent(
        syncStateWritable.key().toString(),
        CollectionsSyncStatus.Success,
        itemId.toString()
      ).encode(writer,encoder);
    }
    catch (AlreadyExistsException ex)
    {
      // The specific mailbox exceptions are caught before the general `ZimbraException` clause so
      // each gets its own status.
      mobileLogHelper
        .add("Unable to create folder ").add(mDisplayName)
        .add(" for ")                 .addAccountName()
        .addFolderName(" under "      , mParentId)
        .add(". The folder already exists.")
        .err();
      new CollectionCreateEvent(CollectionsSyncStatus.AlreadyExist).encode(writer,encoder);
    }
    catch (NoSuchItemException ex)
    {
      mobileLogHelper
        .add("Unable to create folder ").add(mDisplayName)
        .add(" for ")                 .addAccountName()
        .addFolderName(" under "      , mParentId)
        .add(". The parent folder doesn't exists.")
        .err();
      new CollectionCreateEvent(CollectionsSyncStatus.ParentNotFound).encode(writer,encoder);
    }
    catch(ZimbraException ex)
    {
      // Any other mailbox error is logged with its cause and reported as `ServerError`.
      mobileLogHelper
        .add("Unable to create folder ").add(mDisplayName)
        .add(" for ")                 .addAccountName()
        .addFolderName(" under "      , mParentId)
        .err(ex);
      new CollectionCreateEvent(CollectionsSyncStatus.ServerError).encode(writer,encoder);
    }
  }
}
