/*
 * Reads the device's sync state and the mailbox's local and remote folder trees to decide whether
 * the client's folder hierarchy is stale, then delegates all output to one of two wrapped actions.
 * `execute` calls `hasChanges`, which first looks for requested collection ids absent from the
 * sync state and only then asks the local and remote updaters to compare folder iterators against
 * that sync state. Any failure during the check is logged and treated as "no change", so the
 * no-update action also runs on errors.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.core.config.AccountConfigProvider;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.FolderHierarchyChangedEvent;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.FolderIteratorFactory;
import com.jalretia.mobile.v2.engine.actions.utils.LocalCollectionsChangesUpdater;
import com.jalretia.mobile.v2.engine.actions.utils.RemoteCollectionsChangesUpdater;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;

import java.util.Iterator;
import java.util.List;

import org.openzal.zal.Folder;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Utils;

public class CheckFolderHierarchyAction implements Action
{

  private final FolderIteratorFactory    mFolderIteratorFactory;
  private final LocalCollectionsChangesUpdater mLocalCollectionsChangesUpdater;
  private final RemoteCollectionsChangesUpdater mRemoteCollectionsChangesUpdater;
  private final AccountConfigProvider mAccountConfigProvider;
  private final Mailbox                  mMailbox;
  private final SyncStateReadable mSyncState;
  /**
   * Runs when no change is detected, including when the check itself throws; supplied by the
   * caller through assisted injection.
   */
  private final Action                   mNoFolderHierarchyUpdateRequiredAction;
  /**
   * Runs when a change is detected; the injected constructor always wraps a fresh
   * `FolderHierarchyChangedEvent` here, while the other constructor lets tests pass any action.
   */
  private final Action                   mFolderHierarchyChangedAction;
  /**
   * Collection ids sent by the client, in the string form `ItemId.fromString` accepts; an empty
   * list makes `hasMissingCollection` return false.
   */
  private final List<String> mCollectionIdList;

  @Inject
  public CheckFolderHierarchyAction(
    FolderIteratorFactory folderIteratorFactory,
    LocalCollectionsChangesUpdater localCollectionsChangesUpdater,
    RemoteCollectionsChangesUpdater remoteCollectionsChangesUpdater,
    AccountConfigProvider accountConfigProvider,
    @Assisted List<String> collectionIdList,
    @Assisted Mailbox mailbox,
    @Assisted SyncStateReadable syncState,
    @Assisted Action noFolderHierarchyUpdateRequiredAction
  )
  {
    // Delegates to the full constructor so field assignment lives in one place.
    this(
      folderIteratorFactory,
      localCollectionsChangesUpdater,
      remoteCollectionsChangesUpdater,
      accountConfigProvider,
      collectionIdList,
      mailbox,
      syncState,
      noFolderHierarchyUpdateRequiredAction,
      new ActionContainer(new FolderHierarchyChangedEvent())
    );
  }

  @VisibleForTesting
  public CheckFolderHierarchyAction(
    FolderIteratorFactory folderIteratorFactory,
    LocalCollectionsChangesUpdater localCollectionsChangesUpdater,
    RemoteCollectionsChangesUpdater remoteCollectionsChangesUpdater,
    AccountConfigProvider accountConfigProvider,
    List<String> collectionIdList,
    Mailbox mailbox,
    SyncStateReadable syncState,
    Action noFolderHierarchyUpdateRequiredAction,
    Action folderHierarchyChangedAction

  )
  {
    mFolderIteratorFactory = folderIteratorFactory;
    mLocalCollectionsChangesUpdater = localCollectionsChangesUpdater;
    mRemoteCollectionsChangesUpdater = remoteCollectionsChangesUpdater;
    mAccountConfigProvider = accountConfigProvider;
    mMailbox = mailbox;
    mSyncState = syncState;
    mNoFolderHierarchyUpdateRequiredAction = noFolderHierarchyUpdateRequiredAction;
    mFolderHierarchyChangedAction = folderHierarchyChangedAction;
    mCollectionIdList = collectionIdList;
  }

  @Override
  public void execute(
    AsWriter writer, Encoder encoder
  )
    throws Exception
  {
    // Exactly one of the two delegates writes to the writer on each call; this method writes
    // nothing itself.
    if(hasChanges())
    {
      mFolderHierarchyChangedAction.execute(writer, encoder);
    }
    else
    {
      mNoFolderHierarchyUpdateRequiredAction.execute(writer, encoder);
    }
  }

  /**
   * Declares `ZxError` but catches every `Exception`, so a failure never propagates and always
   * yields false.
   */
  private boolean hasChanges() throws ZxError
  {
    try
    {
      // The cheap in-memory lookup comes first; a missing collection answers true without building
      // any folder iterators.
      if( hasMissingCollection() ) return true;

      // One operation context is created and shared by both iterators, so local and remote folders
      // are read under the same context.
      OperationContext operationContext = mMailbox.newOperationContext();
      Iterator<Folder> localFoldersIterator = mFolderIteratorFactory.createLocalFolderIterator(mMailbox, operationContext);
      Iterator<Folder> remoteFoldersIterator = mFolderIteratorFactory.createRemoteFolderIterator(
        mMailbox,
        operationContext,
        mAccountConfigProvider.getAccountConfig(mMailbox)
      );
      // The `||` short-circuits, so the remote updater is consulted only when the local one
      // reports no change.
      return mLocalCollectionsChangesUpdater.isFolderHierarchyChanged(localFoldersIterator, mSyncState)
             || mRemoteCollectionsChangesUpdater.isFolderHierarchyChanged(
               remoteFoldersIterator,
               mSyncState,
               mMailbox.getAccountId()
             );
    }
    catch(Exception ex)
    {
      // Logged only at debug level; callers see the fallback to the no-update action with no other
      // signal.
      ZELog.mobile.debug("Folder hierarchy hasChanges() failed: " + Utils.exceptionToString(ex) );

      return false;
    }
  }

  /**
   * Returns true at the first requested id whose parsed `ItemId` is not a key of the sync state's
   * items. For example, with ids A and B where only A is tracked, it returns true on B. Because it
   * is called inside `hasChanges`' try block, a parse failure is caught there and becomes false.
   */
  private boolean hasMissingCollection()
  {
    for(String collectionId: mCollectionIdList)
    {
      final ItemId requestedCollectionId = ItemId.fromString(collectionId);
      if(!mSyncState.getItems().containsKey(requestedCollectionId))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString()
  {
    // Each nested action's newlines are replaced with newline plus two spaces, so multi-line child
    // output is indented one level inside this block.
    return "CheckFolderHierarchyAction {\n"
           + "  FolderHierarchyChangedAction: " + mFolderHierarchyChangedAction.toString().replaceAll("\n","\n  ")+ "\n"
           + "  NoFolderHierarchyUpdateRequiredAction: " + mNoFolderHierarchyUpdateRequiredAction.toString().replaceAll("\n","\n  ") + "\n"
           + "}";

  }

}
