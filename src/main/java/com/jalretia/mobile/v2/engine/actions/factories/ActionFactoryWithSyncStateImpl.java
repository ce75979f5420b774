/*
 * Builds every action of one collection sync around four per-request values given at creation: the
 * Context, the SyncStateWritable, the Mailbox and the WindowSizeCounter. Each create method either
 * instantiates an action directly or delegates to an injected sub-factory. In both cases it passes
 * the same mailbox, the same sync state object and one OperationContext built once from the
 * context account. Folder id, folder type and keys are read from the sync state at each call, not
 * cached, so a change to the state between calls shows up in actions created later.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.assembler.ChangesProbe;
import com.jalretia.mobile.v2.as.events.CollectionSyncEvent;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.MailCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.mobile.v2.as.parsers.syncutil.TaskCommandData;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.ActionAggregator;
import com.jalretia.mobile.v2.engine.actions.ActionContainer;
import com.jalretia.mobile.v2.engine.actions.ChangeEmailAction;
import com.jalretia.mobile.v2.engine.actions.DeleteItemAction;
import com.jalretia.mobile.v2.engine.actions.EmptyAction;
import com.jalretia.mobile.v2.engine.actions.FetchAction;
import com.jalretia.mobile.v2.engine.actions.WindowSizeCounterNotifier;
import com.jalretia.mobile.v2.engine.actions.WriteSyncStateAction;
import com.jalretia.mobile.v2.engine.actions.utils.ItemInformationExtractor;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.mobile.v2.engine.actions.utils.UpsertTagsAction;
import com.jalretia.mobile.v2.engine.assembler.LocalChangesProbe;
import com.jalretia.mobile.v2.engine.itemprovider.ItemProviderFactory;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreWriter;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.mobile.v2.engine.utils.ItemTypes;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounter;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public class ActionFactoryWithSyncStateImpl implements ActionFactoryWithSyncState
{
  private final CollectionSyncActionFactory       mCollectionSyncActionFactory;
  private final MobileLogHelperFactory            mMobileLogHelperFactory;
  private final SyncStateStoreWriter              mSyncStateStoreWriter;
  private final ItemProviderFactory               mItemProviderFactory;
  private final ItemInformationExtractor          mItemInformationExtractor;
  private final UpsertTagsAction                  mUpsertTagsAction;
  private final ChangeContactActionFactory        mChangeContactActionFactory;
  private final AddContactActionFactory           mAddContactActionFactory;
  private final ChangeCalendarActionFactory       mChangeCalendarActionFactory;
  private final ChangeCalendarActioniOSFactory    mChangeCalendarActioniOSFactory;
  private final AddCalendarActionFactory          mAddCalendarActionFactory;
  private final ChangeTaskActionFactory           mChangeTaskActionFactory;
  private final AddTaskActionFactory              mAddTaskActionFactory;
  private final ClearPendingChangesActionFactory  mClearPendingChangesActionFactory;
  private final Mailbox                           mMailbox;
  private final Context                           mContext;
  /**
   * The same instance is handed to most actions built here, so they all read and update one shared
   * state.
   */
  private final SyncStateWritable                 mSyncState;
  /**
   * Built once per factory and shared by every action that takes an operation context.
   */
  private final OperationContext                  mOperationContext;
  /**
   * Shared with the collection sync action and with every window-size notifier, so they count
   * against the same limits.
   */
  private final WindowSizeCounter                 mWindowSizeCounter;

  @Inject
  public ActionFactoryWithSyncStateImpl(
      SyncStateStoreWriter syncStateStoreWriter,
      ItemProviderFactory itemProviderFactory,
      ItemInformationExtractor itemInformationExtractor,
      CollectionSyncActionFactory collectionSyncActionFactory,
      ChangeContactActionFactory changeContactActionFactory,
      AddContactActionFactory addContactActionFactory,
      ChangeCalendarActionFactory changeCalendarActionFactory,
      ChangeCalendarActioniOSFactory changeCalendarActioniOSFactory,
      AddCalendarActionFactory addCalendarActionFactory,
      ChangeTaskActionFactory changeTaskActionFactory,
      UpsertTagsAction upsertTagsAction,
      AddTaskActionFactory addTaskActionFactory,
      MobileLogHelperFactory mobileLogHelperFactory,
      ClearPendingChangesActionFactory clearPendingChangesActionFactory,
      @Assisted Context context,
      @Assisted SyncStateWritable syncState,
      @Assisted Mailbox mailbox,
      @Assisted WindowSizeCounter windowSizeCounter
  )
  {
    mSyncStateStoreWriter = syncStateStoreWriter;
    mItemProviderFactory = itemProviderFactory;
    mItemInformationExtractor = itemInformationExtractor;
    mChangeCalendarActionFactory = changeCalendarActionFactory;
    mChangeCalendarActioniOSFactory = changeCalendarActioniOSFactory;
    mAddCalendarActionFactory = addCalendarActionFactory;
    mChangeTaskActionFactory = changeTaskActionFactory;
    mUpsertTagsAction = upsertTagsAction;
    mAddTaskActionFactory = addTaskActionFactory;
    mCollectionSyncActionFactory = collectionSyncActionFactory;
    mChangeContactActionFactory = changeContactActionFactory;
    mAddContactActionFactory = addContactActionFactory;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mClearPendingChangesActionFactory = clearPendingChangesActionFactory;
    mSyncState = syncState;
    mContext = context;
    mMailbox = mailbox;
    mWindowSizeCounter = windowSizeCounter;
    // Derived from the context account rather than injected, so it always matches the account this
    // factory serves.
    mOperationContext = new OperationContext(context.getAccount());
  }

  @Override
  public Action StoreRemoteInformation()
  {
    // Both remote-information hooks do no work in this implementation; they return an EmptyAction
    // so callers can run them unconditionally.
    return new EmptyAction();
  }

  @Override
  public Action ClearRemoteInformation()
  {
    return new EmptyAction();
  }

  @Override
  public Action createCollectionSyncAction()
  {
    // The folder id is taken from the sync state now, so the created action targets the state's
    // folder at creation time.
    return mCollectionSyncActionFactory.create(
        mMailbox,
        mOperationContext,
        mSyncState.getFolderId(),
        mWindowSizeCounter,
        mSyncState,
        mContext
    );
  }

  @Override
  public Action createClearPendingChangesAction()
  {
    // Needs only the context and the state's folder id; the mailbox and sync state are not passed
    // on.
    return mClearPendingChangesActionFactory.create(
        mContext,
        mSyncState.getFolderId()
    );
  }

  @Override
  public Action createChangeMailAction(ItemId itemId, MailCommandData mailCommandData)
  {
    // Built directly rather than through an injected factory; it also gets the shared
    // UpsertTagsAction and the log helper factory.
    return new ChangeEmailAction(
        mMailbox,
        mSyncState,
        itemId,
        mailCommandData,
        mUpsertTagsAction,
        mOperationContext,
        mMobileLogHelperFactory);
  }

  @Override
  public Action createWriteSyncStateAction()
  {
    // Wraps the raw context device id in a new DeviceId on every call, so each write action gets
    // its own instance.
    return new WriteSyncStateAction (
          mSyncStateStoreWriter
        , mMailbox
        , new DeviceId(mContext.getDeviceId())
        , mSyncState
    );
  }

  @Override
  public ChangesProbe createChangesProbe()
  {
    // The probe gets the item provider factory plus the shared mailbox, state, operation context
    // and request context, so it inspects the same folder the other actions change.
    return new LocalChangesProbe(
        mItemProviderFactory,
        mMailbox,
        mSyncState,
        mOperationContext,
        mContext
    );
  }

  @Override
  public Action createEncodeUpdatedSyncStateAction()
  {
    // Always reports SyncStatus.Success with the state's current key and folder id. The folder
    // class is derived from the state's folder type through ItemTypes.getFolderClassType.
    return new ActionContainer(
        new CollectionSyncEvent(
              mSyncState.key().toString()
            , mSyncState.getFolderId().toString()
            , SyncStatus.Success
            , ItemTypes.getFolderClassType(mSyncState.getFolderType())
        ));
  }

  @Override
  public Action createEncodeOldSyncStateAction()
  {
    // Picks originalKey only when hasOriginal is true, for example after a key change earlier in
    // the sync; otherwise this emits the same key as the updated variant.
    return new ActionContainer(
        new CollectionSyncEvent(
            mSyncState.hasOriginal()
                ? mSyncState.originalKey().toString()
                : mSyncState.key().toString()
            , mSyncState.getFolderId().toString()
            , SyncStatus.Success
            , ItemTypes.getFolderClassType(mSyncState.getFolderType())
        ));
  }

  @Override
  public Action createFetch( String serverId )
  {
    // The server id string is turned into an ItemId here, at creation, not when the action
    // executes.
    return new FetchAction(
        ItemId.fromString(serverId),
        mItemInformationExtractor,
        mMailbox,
        mOperationContext,
        mMobileLogHelperFactory
    );
  }

  @Override
  public Action createDeleteItem( String itemId, boolean moveToTrash )
  {
    // Parses the id like createFetch and passes moveToTrash through unchanged, so the caller
    // decides between trashing and deleting.
    return new DeleteItemAction(
        ItemId.fromString(itemId),
        mMailbox,
        moveToTrash,
        mOperationContext,
        mMobileLogHelperFactory
    );
  }

  @Override
  public Action createWindowSizeCounterNotifier( Integer windowSize )
  {
    // A null size means use whatever space the shared counter has left at this moment. For
    // example, if globalSpaceLeft returns 25, the notifier is built with 25.
    if (windowSize == null)
    {
      windowSize = mWindowSizeCounter.globalSpaceLeft();
    }

    return new WindowSizeCounterNotifier(mWindowSizeCounter, windowSize);
  }

  @Override
  public Action createAddCalendarAction(String clientId, CalendarCommandData calendarCommandData)
  {
    return mAddCalendarActionFactory.create(
        mMailbox,
        mSyncState,
        clientId,
        calendarCommandData,
        mOperationContext
    );
  }

  @Override
  public Action createChangeCalendarAction(ItemId clientId, CalendarCommandData calendarCommandData)
  {
    // iOS clients get a separate calendar change action; both branches pass identical arguments,
    // so only the action type differs.
    if (mContext.isiOS())
    {
      return mChangeCalendarActioniOSFactory.create(
          mMailbox,
          mSyncState,
          clientId,
          calendarCommandData,
          mOperationContext
      );
    }
    return mChangeCalendarActionFactory.create(
        mMailbox,
        mSyncState,
        clientId,
        calendarCommandData,
        mOperationContext
    );
  }

  @Override
  public Action createAddTaskAction(String clientId, TaskCommandData calendarCommandData)
  {
    // Unlike the calendar factories, task actions also receive the shared UpsertTagsAction.
    return mAddTaskActionFactory.create(
        mMailbox,
        mSyncState,
        clientId,
        calendarCommandData,
        mOperationContext,
        mUpsertTagsAction
    );
  }

  @Override
  public Action createCollectionSyncPointOfFailure( SyncCollection collection, ActionAggregator actionAggregator )
  {
    // The given aggregator becomes the action itself; the collection does not affect what is
    // returned.
    return actionAggregator;
  }

  @Override
  public Action createChangeTaskAction(ItemId clientId, TaskCommandData calendarCommandData)
  {
    return mChangeTaskActionFactory.create(
        mMailbox,
        mSyncState,
        clientId,
        calendarCommandData,
        mOperationContext,
        mUpsertTagsAction
    );
  }

  @Override
  public Action createAddContactAction(String clientId, ContactCommandData contactCommandData)
  {
    // The state's folder id is passed as the root folder, and the command data comes before
    // clientId, the reverse of the other add factories.
    return mAddContactActionFactory.create(
        mMailbox,
        mSyncState,
        mSyncState.getFolderId(),
        contactCommandData,
        clientId,
        mOperationContext
    );
  }

  @Override
  public Action createChangeContactAction(ItemId itemId, ContactCommandData contactCommandData)
  {
    // Same argument shape as the calendar change, without the iOS branch.
    return mChangeContactActionFactory.create(
        mMailbox,
        mSyncState,
        itemId,
        contactCommandData,
        mOperationContext
    );
  }

}
