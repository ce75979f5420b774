/*
 * Maps a collection id string to the item type reported for that folder in the account from the
 * context. The id becomes an ItemId. If it carries a mountpoint, the folder is found among the set
 * a RemoteFolderRetriever returns for that mountpoint. Otherwise it is read directly from the
 * mailbox. Both paths yield a SyncFolderData, whose item id and default view are passed to
 * ActivesyncType.folderItemType.
 */
package com.jalretia.mobile.v2.engine.parsers.syncutil;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.parsers.syncutil.CollectionTypeProvider;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.RemoteFolderRetriever;
import com.jalretia.mobile.v2.engine.utils.ActivesyncType;
import com.jalretia.mobile.v2.engine.utils.SyncFolderData;

import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Folder;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Mountpoint;

public class CollectionTypeProviderImpl implements CollectionTypeProvider
{
  private final RemoteFolderRetriever mRemoteFolderRetriever;
  /**
   * Set once from the assisted constructor argument; it supplies the target account on every
   * lookup.
   */
  private       Context               mContext;

  @Inject
  public CollectionTypeProviderImpl(RemoteFolderRetriever remoteFolderRetriever,
                                    @Assisted Context context)
  {
    mRemoteFolderRetriever = remoteFolderRetriever;
    mContext = context;
  }

  @Override
  public ItemType getTypeForCollectionId(String id)
  {
    Account account = mContext.getTargetAccount();
    ItemId  itemId  = ItemId.fromString(id);
    Mailbox mailbox = Mailbox.getByAccount(account);

    SyncFolderData folderData;
    // Only ids carrying a mountpoint need the remote lookup; plain ids resolve in the account's
    // own mailbox.
    if (itemId.hasMountpoint()) {
      folderData = getRemoteFolder(mailbox, itemId);
    } else {
      folderData = getLocalFolder(mailbox, itemId);
    }

    return ActivesyncType.folderItemType(folderData.getId().getItemId(), folderData.getDefaultView());
  }

  private SyncFolderData getLocalFolder(Mailbox mailbox, ItemId itemId)
  {
    Folder folder = mailbox.getFolderById(mailbox.newOperationContext(), itemId.getItemId());
    return new SyncFolderData(folder);
  }

  private SyncFolderData getRemoteFolder(Mailbox mailbox, ItemId itemId)
  {
    // The mountpoint part of the id locates the local mountpoint item, whose remote folders are
    // then listed.
    Mountpoint     mountpoint  = mailbox.getMountpointById(mailbox.newOperationContext(), itemId.getMountpointId()).toMountpoint();
    Set<SyncFolderData> folderList;
    try
    {
      folderList = mRemoteFolderRetriever.getRemoteFolderForAccount(mountpoint, mailbox.getAccountId());
      for(SyncFolderData syncFolderData: folderList)
      {
        // The match uses full ItemId equality, so both the mountpoint and the item id must agree
        // with the requested id.
        if(syncFolderData.getId().equals(itemId))
        {
          return syncFolderData;
        }
      }
    }
    catch (ZxError zxError)
    {
      // Retrieval errors are rethrown unchecked, with the original error kept as the cause.
      throw new RuntimeException(zxError);
    }

    // Reached when no listed folder matches, so callers never receive null.
    throw new RuntimeException();
  }

}
