/*
 * Turns each parsed command of a request into an Action for the caller to run. Most methods pass
 * the shared mailbox, operation context and device id to an injected per-command factory. A few
 * build action classes directly, and the policy-confirm and collection-sync-factory paths can
 * return a ready answer event instead. All request-dependent state is fixed in the constructor
 * from the one assisted Context, so every action an instance builds sees the same mailbox and
 * rights. A checked MimeFixerException from the mail-sending factories is rethrown as
 * ActionException, while failures opening a collection's sync state become an answer event rather
 * than an exception.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.InvalidSyncKeyError;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.assembler.ActionFactory;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.commands.ProvisionCommand;
import com.jalretia.mobile.v2.as.commands.SearchStore;
import com.jalretia.mobile.v2.as.commands.types.ResolveRecipientsOptions;
import com.jalretia.mobile.v2.as.commands.types.SourceData;
import com.jalretia.mobile.v2.as.events.InvalidSyncKeyEvent;
import com.jalretia.mobile.v2.as.events.ProvisionStatusResponseEvent;
import com.jalretia.mobile.v2.as.events.types.ProvisionStatusResponse;
import com.jalretia.mobile.v2.as.exceptions.ActionException;
import com.jalretia.mobile.v2.as.parsers.FolderInfo;
import com.jalretia.mobile.v2.as.parsers.provisionutils.PolicyStatusRequest;
import com.jalretia.mobile.v2.as.parsers.settings.DeviceInformation;
import com.jalretia.mobile.v2.as.parsers.settings.OofData;
import com.jalretia.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.ActionAggregator;
import com.jalretia.mobile.v2.engine.actions.ActionContainer;
import com.jalretia.mobile.v2.engine.actions.CollectionEstimateAction;
import com.jalretia.mobile.v2.engine.actions.FetchAction;
import com.jalretia.mobile.v2.engine.actions.GetAttachmentAction;
import com.jalretia.mobile.v2.engine.actions.MoveItemsAction;
import com.jalretia.mobile.v2.engine.actions.PingReportCollectionChangesAction;
import com.jalretia.mobile.v2.engine.actions.PingTimeoutCollectionChangesAction;
import com.jalretia.mobile.v2.engine.actions.SettingsAction;
import com.jalretia.mobile.v2.engine.actions.SyncReportCollectionsChangeAction;
import com.jalretia.mobile.v2.engine.actions.SyncTimeoutCollectionChangesAction;
import com.jalretia.mobile.v2.engine.actions.WipeAcknowledgedAction;
import com.jalretia.mobile.v2.engine.actions.WipeRequestAction;
import com.jalretia.mobile.v2.engine.actions.utils.ContentTypeGetter;
import com.jalretia.mobile.v2.engine.actions.utils.ItemInformationExtractor;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.mobile.v2.engine.authentication.CacheAuthenticationMechanismFactory;
import com.jalretia.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.mobile.v2.engine.exceptions.MimeFixerException;
import com.jalretia.mobile.v2.engine.itemprovider.ItemProviderFactory;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreReader;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreWriter;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

/**
 * Builds the actions of one request on the mailbox of this server: the request's target account,
 * acted on with the rights of the account that authenticated. Every action is built from the
 * per-action factories of this package; a sync key that cannot be read gives an invalid sync key
 * answer for its collection.
 */
public class LocalActionFactory implements ActionFactory
{
  /**
   * Only createSettings uses this, and it reads settings for the authenticated account rather than
   * the mailbox.
   */
  private final Provisioning                        mProvisioning;
  /**
   * Kept for the wipe actions, which get the manager itself rather than the resolved mailbox; the
   * constructor also uses it once to resolve mMailbox.
   */
  private final MailboxManager                      mMailboxManager;
  private final DeviceDbManager                     mDeviceDbManager;
  private final CacheAuthenticationMechanismFactory mCacheAuthenticationMechanismFactory;
  /**
   * The reader serves the collections sync, estimate, collection-sync-factory and folder-hierarchy
   * paths; the writer goes only to the collections sync action.
   */
  private final SyncStateStoreReader                mSyncStateStoreReader;
  private final SyncStateStoreWriter                mSyncStateStoreWriter;
  private final ItemProviderFactory                 mItemProviderFactory;
  private final ItemInformationExtractor            mItemInformationExtractor;
  private final MobileLogHelperFactory              mMobileLogHelperFactory;
  /**
   * Used only in createCollectionSyncFactory, when a readable sync state is turned into a writable
   * one.
   */
  private final Clock                               mClock;
  private final SendmailActionFactory               mSendmailActionFactory;
  private final SmartForwardActionFactory           mSmartForwardActionFactory;
  private final SmartReplyActionFactory             mSmartReplyActionFactory;
  private final SearchActionFactory                 mSearchActionFactory;
  private final MeetingResponseActionFactory        mMeetingResponseActionFactory;
  private final CollectionsSyncActionFactory        mCollectionsSyncActionFactory;
  private final CollectionCreateActionFactory       mCollectionCreateActionFactory;
  private final CollectionDeleteActionFactory       mCollectionDeleteActionFactory;
  private final CollectionUpdateActionFactory       mCollectionUpdateActionFactory;
  private final ActionFactoryWithSyncStateMaker     mActionFactoryWithSyncStateMaker;
  private final WatchCollectionsChangesActionFactory mWatchCollectionsChangesActionFactory;
  private final WatchCollectionsAbortActionFactory  mWatchCollectionsAbortActionFactory;
  private final PoliciesConfirmActionFactory        mPoliciesConfirmActionFactory;
  private final PoliciesSyncActionFactory           mPoliciesSyncActionFactory;
  private final CheckFolderHierarchyActionFactory   mCheckFolderHierarchyActionFactory;
  private final FirstSyncActionFactory              mFirstSyncActionFactory;
  private final ResolveRecipientsActionFactory      mResolveRecipientsActionFactory;
  private final ContentTypeGetter                   mContentTypeGetter;
  /**
   * The assisted per-request Context; factories that need account, device or request details
   * beyond the mailbox receive it whole.
   */
  private final Context                             mContext;
  /**
   * Resolved once in the constructor, so every action built by this instance works on the same
   * mailbox object.
   */
  private final Mailbox                             mMailbox;
  /**
   * Passed to each item-level action as the rights under which it runs.
   */
  private final OperationContext                    mOperationContext;
  /**
   * Wrapped once for the sync state and policy lookups; createWatchCollectionsAbort alone uses the
   * raw device id string from the Context instead.
   */
  private final DeviceId                            mDeviceId;

  /**
   * Guice fills every parameter except the Context, which LocalActionFactoryMaker.create supplies;
   * any exception from the mailbox lookup below propagates out of construction, so no factory is
   * built.
   */
  @Inject
  public LocalActionFactory(
    Provisioning provisioning,
    MailboxManager mailboxManager,
    DeviceDbManager deviceDbManager,
    CacheAuthenticationMechanismFactory cacheAuthenticationMechanismFactory,
    SyncStateStoreReader syncStateStoreReader,
    SyncStateStoreWriter syncStateStoreWriter,
    ItemProviderFactory itemProviderFactory,
    ItemInformationExtractor itemInformationExtractor,
    MobileLogHelperFactory mobileLogHelperFactory,
    Clock clock,
    SendmailActionFactory sendmailActionFactory,
    SmartForwardActionFactory smartForwardActionFactory,
    SmartReplyActionFactory smartReplyActionFactory,
    SearchActionFactory searchActionFactory,
    MeetingResponseActionFactory meetingResponseActionFactory,
    CollectionsSyncActionFactory collectionsSyncActionFactory,
    CollectionCreateActionFactory collectionCreateActionFactory,
    CollectionDeleteActionFactory collectionDeleteActionFactory,
    CollectionUpdateActionFactory collectionUpdateActionFactory,
    ActionFactoryWithSyncStateMaker actionFactoryWithSyncStateMaker,
    WatchCollectionsChangesActionFactory watchCollectionsChangesActionFactory,
    WatchCollectionsAbortActionFactory watchCollectionsAbortActionFactory,
    PoliciesConfirmActionFactory policiesConfirmActionFactory,
    PoliciesSyncActionFactory policiesSyncActionFactory,
    CheckFolderHierarchyActionFactory checkFolderHierarchyActionFactory,
    FirstSyncActionFactory firstSyncActionFactory,
    ResolveRecipientsActionFactory resolveRecipientsActionFactory,
    ContentTypeGetter contentTypeGetter,
    @Assisted Context context
  )
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mDeviceDbManager = deviceDbManager;
    mCacheAuthenticationMechanismFactory = cacheAuthenticationMechanismFactory;
    mSyncStateStoreReader = syncStateStoreReader;
    mSyncStateStoreWriter = syncStateStoreWriter;
    mItemProviderFactory = itemProviderFactory;
    mItemInformationExtractor = itemInformationExtractor;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mClock = clock;
    mSendmailActionFactory = sendmailActionFactory;
    mSmartForwardActionFactory = smartForwardActionFactory;
    mSmartReplyActionFactory = smartReplyActionFactory;
    mSearchActionFactory = searchActionFactory;
    mMeetingResponseActionFactory = meetingResponseActionFactory;
    mCollectionsSyncActionFactory = collectionsSyncActionFactory;
    mCollectionCreateActionFactory = collectionCreateActionFactory;
    mCollectionDeleteActionFactory = collectionDeleteActionFactory;
    mCollectionUpdateActionFactory = collectionUpdateActionFactory;
    mActionFactoryWithSyncStateMaker = actionFactoryWithSyncStateMaker;
    mWatchCollectionsChangesActionFactory = watchCollectionsChangesActionFactory;
    mWatchCollectionsAbortActionFactory = watchCollectionsAbortActionFactory;
    mPoliciesConfirmActionFactory = policiesConfirmActionFactory;
    mPoliciesSyncActionFactory = policiesSyncActionFactory;
    mCheckFolderHierarchyActionFactory = checkFolderHierarchyActionFactory;
    mFirstSyncActionFactory = firstSyncActionFactory;
    mResolveRecipientsActionFactory = resolveRecipientsActionFactory;
    mContentTypeGetter = contentTypeGetter;
    mContext = context;
    // The data is the target account's; the rights are those of the account that authenticated.
    mMailbox = mailboxManager.getMailboxByAccount(context.getTargetAccount());
    mOperationContext = new OperationContext(context.getAccount());
    mDeviceId = new DeviceId(context.getDeviceId());
  }

  /**
   * ActionException is built with no arguments and the cause is attached through initCause, so
   * callers see one exception type while the original exception stays reachable through getCause.
   */
  private static ActionException actionException(Exception cause)
  {
    ActionException ex = new ActionException();
    ex.initCause(cause);
    return ex;
  }

  /**
   * Only sendmail is wrapped in an ActionAggregator; saveInSent defaults to false when the request
   * leaves it out, and a MimeFixerException from the factory is rethrown as ActionException.
   */
  @Override
  public Action createSendMail(Optional<InputStream> mime, Optional<Boolean> saveInSent)
    throws ActionException
  {
    try
    {
      return new ActionAggregator(mSendmailActionFactory.create(mContext, mime.getValue(), saveInSent.optValue(false)));
    }
    catch( MimeFixerException e )
    {
      throw actionException(e);
    }
  }

  /**
   * The MIME and source data are passed on still wrapped in Optional, so the built action decides
   * what to do when either is absent; both flags default to false when absent.
   */
  @Override
  public Action createSmartForward(Optional<InputStream> mime, Optional<SourceData> sourceData, Optional<Boolean> saveInSent, Optional<Boolean> replaceMime)
    throws ActionException
  {
    try
    {
      return mSmartForwardActionFactory.create(mContext, sourceData, mime, saveInSent.optValue(false), replaceMime.optValue(false));
    }
    catch( MimeFixerException e )
    {
      throw actionException(e);
    }
  }

  /**
   * Same shape as createSmartForward, but uses the reply factory.
   */
  @Override
  public Action createSmartReply(Optional<InputStream> mime, Optional<SourceData> sourceData, Optional<Boolean> saveInSent, Optional<Boolean> replaceMime)
    throws ActionException
  {
    try
    {
      return mSmartReplyActionFactory.create(mContext, sourceData, mime, saveInSent.optValue(false), replaceMime.optValue(false));
    }
    catch( MimeFixerException e )
    {
      throw actionException(e);
    }
  }

  /**
   * The only action given the sync state writer; the sync key reaches it as an unparsed string.
   */
  @Override
  public Action createCollectionsSync(String syncKey)
  {
    return mCollectionsSyncActionFactory.create(syncKey, mDeviceId, mMailbox, mOperationContext, mSyncStateStoreReader, mSyncStateStoreWriter);
  }

  /**
   * Create, delete and update all pass the sync key as a raw string, together with the shared
   * mailbox, rights and device id.
   */
  @Override
  public Action createCollectionCreate(String syncKey, String parentId, Integer type, String displayName)
  {
    return mCollectionCreateActionFactory.create(mMailbox, mOperationContext, mDeviceId, syncKey, parentId, type, displayName);
  }

  @Override
  public Action createCollectionDelete(String syncKey, String collectionId)
  {
    return mCollectionDeleteActionFactory.create(mMailbox, mOperationContext, mDeviceId, syncKey, collectionId);
  }

  @Override
  public Action createCollectionUpdate(String syncKey, String serverId, String displayName, String parentId)
  {
    // The factory takes parentId before the item id, the reverse of this method's parameter order;
    // serverId is parsed with ItemId.fromString here rather than in the action.
    return mCollectionUpdateActionFactory.create(mMailbox, mOperationContext, mDeviceId, syncKey, parentId, ItemId.fromString(serverId), displayName);
  }

  /**
   * Search gets the whole Context instead of the mailbox and may itself throw ActionException.
   */
  @Override
  public Action createSearch(SearchStore.StoreType store, String query) throws ActionException
  {
    return mSearchActionFactory.create(mContext, store, query);
  }

  /**
   * instanceId stays Optional, so the factory decides how a missing occurrence id is handled.
   */
  @Override
  public Action createMeetingResponse(int userResponse, String requestId, Optional<Long> instanceId)
  {
    return mMeetingResponseActionFactory.create(mMailbox, mOperationContext, userResponse, requestId, instanceId);
  }

  /**
   * Opens the sync state of one collection and returns a container holding either a factory bound
   * to that state or an answer event; every Exception is caught inside, so callers always get a
   * container back.
   */
  @Override
  public ActionFactoryWithSyncStateContainer createCollectionSyncFactory(
    String collectionId,
    String syncKey,
    long timeWindow,
    Optional<SupportedSync> supportedSync,
    WindowSizeCounter windowSizeCounter)
  {
    try
    {
      // The key and the collection id are parsed inside the try, so any exception from parsing
      // them also ends in the invalid-sync-key answer.
      SyncStateReadable syncState = mSyncStateStoreReader.readSyncState(
        mMailbox,
        mDeviceId,
        SyncStateKey.fromString(syncKey),
        ItemId.fromString(collectionId)
      );
      // The client's requested time window is written first; the check below compares this new
      // value with the window of the state that was read.
      SyncStateWritable writable = syncState.createWritableSyncState(mClock).setTimeWindow(timeWindow);
      // A new time window makes the folder be scanned again from the start.
      if( writable.hasOriginal() && writable.getTimeWindow() != writable.getOriginalState().getTimeWindow() )
      {
        // Example: the stored state had window 3 and the client now asks for 5, so 5 != 3 and the
        // sequence restarts at 0; asking for 3 again keeps the sequence. A writable state with no
        // original never reaches this step.
        writable.setSequence(0);
      }
      // SupportedSync is overwritten only when the client sent one; otherwise it is left as
      // createWritableSyncState produced it.
      if( supportedSync.hasValue() )
      {
        writable.setSupportedSync(supportedSync.getValue());
      }
      // windowSizeCounter is passed through unchanged from the caller, together with the prepared
      // writable state.
      return new ActionFactoryWithSyncStateContainer(
        mActionFactoryWithSyncStateMaker.create(mContext, writable, mMailbox, windowSizeCounter)
      );
    }
    catch( Exception e )
    {
      // Parsing, reading and preparing the state all end here on failure, so the caller cannot
      // tell these causes apart; the exception itself is dropped and only the collection id is
      // kept in the event.
      return new ActionFactoryWithSyncStateContainer(new InvalidSyncKeyEvent(collectionId));
    }
  }

  /**
   * Keeps input order and presizes the list; an empty folder list gives an empty id list.
   */
  private List<ItemId> folderIds(List<FolderInfo> folderInfoList)
  {
    List<ItemId> list = new ArrayList<ItemId>(folderInfoList.size());
    for( FolderInfo folderInfo : folderInfoList )
    {
      list.add(folderInfo.toItemId());
    }
    return list;
  }

  /**
   * Ping watches the given folders for the heartbeat; its report and timeout actions are built
   * with no arguments.
   */
  @Override
  public Action createWatchCollectionsChangesForPing(long heartbeat, List<FolderInfo> folderInfoList)
  {
    return mWatchCollectionsChangesActionFactory.create(
      mContext,
      heartbeat,
      folderIds(folderInfoList),
      new PingReportCollectionChangesAction(),
      new PingTimeoutCollectionChangesAction()
    );
  }

  /**
   * Each collection id is parsed with ItemId.fromString in input order, and syncAction is handed
   * to SyncReportCollectionsChangeAction; the timeout action takes no arguments.
   */
  @Override
  public Action createWatchCollectionsChangesForSync(long heartbeat, List<SyncCollection> collections, Action syncAction)
  {
    List<ItemId> list = new ArrayList<ItemId>(collections.size());
    for( SyncCollection collection : collections )
    {
      list.add(ItemId.fromString(collection.getCollectionId()));
    }
    return mWatchCollectionsChangesActionFactory.create(
      mContext,
      heartbeat,
      list,
      new SyncReportCollectionsChangeAction(syncAction),
      new SyncTimeoutCollectionChangesAction()
    );
  }

  /**
   * Built directly rather than through a factory; the sync key and collection id reach the action
   * as raw strings, unparsed here, unlike in createCollectionSyncFactory.
   */
  @Override
  public Action createCollectionEstimate(String syncKey, String collectionId, long timeWindow)
  {
    return new CollectionEstimateAction(
      mSyncStateStoreReader,
      mItemProviderFactory,
      syncKey,
      collectionId,
      mMailbox,
      mDeviceId,
      timeWindow,
      mOperationContext,
      mMobileLogHelperFactory,
      mContext
    );
  }

  /**
   * Keyed by the authenticated account's id and the raw device id from the Context rather than by
   * the mailbox or mDeviceId.
   */
  @Override
  public Action createWatchCollectionsAbort(List<SyncCollection> collections)
  {
    return mWatchCollectionsAbortActionFactory.create(mContext.getAccount().getId(), mContext.getDeviceId(), collections);
  }

  @Override
  public Action createWatchCollectionsRemoteAbort()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Source and destination ids are passed as raw strings.
   */
  @Override
  public Action createMoveItem(String srcId, String dstId)
  {
    return new MoveItemsAction(mMailbox, srcId, dstId, mOperationContext, mMobileLogHelperFactory);
  }

  /**
   * Fetch is the only action given mItemInformationExtractor; the item id is parsed here.
   */
  @Override
  public Action createFetch(String itemId)
  {
    return new FetchAction(ItemId.fromString(itemId), mItemInformationExtractor, mMailbox, mOperationContext, mMobileLogHelperFactory);
  }

  /**
   * FetchAttachmentAction is the only user of mContentTypeGetter.
   */
  @Override
  public Action createAttachmentFetch(String fileReference)
  {
    return new FetchAttachmentAction(mMailbox, fileReference, mContentTypeGetter, mOperationContext, mMobileLogHelperFactory);
  }

  @Override
  public Action createGetAttachment(String name)
  {
    // The name is always wrapped in an Optional built from the argument, so this path fills the
    // action's optional name parameter.
    return new GetAttachmentAction(mMailbox, new Optional<String>(name), mOperationContext, mMobileLogHelperFactory);
  }

  @Override
  public Action createSettings(
    Optional<DeviceInformation> deviceInformation,
    Optional<Boolean> getUserInformation,
    Optional<OofData> oofData,
    Optional<String> devicePassword)
  {
    // Settings work on the authenticated account, not the target mailbox; every part of the
    // request is passed on still Optional.
    return new SettingsAction(mProvisioning, mContext.getAccount(), deviceInformation, getUserInformation, oofData, devicePassword);
  }

  @Override
  public Action createPoliciesConfirm(Optional<PolicyStatusRequest> policyStatusRequest, String policyKey)
  {
    // A confirmation without a policy status cannot be checked against the policies sent.
    if( !policyStatusRequest.hasValue() )
    {
      // Returns a ready answer with an empty policy key instead of an action; the confirm factory
      // is not called.
      return new ActionContainer(new ProvisionStatusResponseEvent(ProvisionStatusResponse.NoPolicyForThisClient, new Optional<String>()));
    }
    // The policy key is passed as given, without checks here.
    return mPoliciesConfirmActionFactory.create(mMailbox, mDeviceId, policyStatusRequest.getValue(), policyKey);
  }

  @Override
  public Action createPoliciesSync()
  {
    return mPoliciesSyncActionFactory.create(mMailbox, mDeviceId);
  }

  @Override
  public Action createWipeRequest()
  {
    // Wipe actions get the MailboxManager and device database instead of mMailbox, together with
    // the Context.
    return new WipeRequestAction(mMailboxManager, mDeviceDbManager, mContext);
  }

  @Override
  public Action createWipeAcknowledged(ProvisionCommand.WipeStatus status)
  {
    // The acknowledgement also gets the cache authentication factory and the wipe status the
    // client reported.
    return new WipeAcknowledgedAction(mMailboxManager, mDeviceDbManager, mCacheAuthenticationMechanismFactory, status, mContext);
  }

  @Override
  public Action createCheckFolderHierarchyAction(List<String> collectionIds, Action action)
  {
    SyncStateReadable rootState;
    try
    {
      // The newest stored root folder state is tried first; any Exception, not only a missing
      // state, leads to the fallback below.
      rootState = mSyncStateStoreReader.readMostRecentSyncState(mMailbox, mDeviceId, SyncStateKey.ID_FOLDER_ROOT);
    }
    catch( Exception e )
    {
      // No folder hierarchy synced yet: an empty state, so every collection counts as unknown.
      try
      {
        rootState = mSyncStateStoreReader.readSyncState(mMailbox, mDeviceId, SyncStateKey.fromString("0"), SyncStateKey.ID_FOLDER_ROOT);
      }
      catch( Exception ex )
      {
        // If the fallback read fails too, its checked exception is rethrown unchecked, so this
        // method declares nothing and the caller gets no action.
        throw new RuntimeException(ex);
      }
    }
    // The checker receives the collection ids and the wrapped action unchanged, with whichever
    // root state was read.
    return mCheckFolderHierarchyActionFactory.create(mMailbox, collectionIds, rootState, action);
  }

  @Override
  public Action createFirstSyncAction()
  {
    // First sync gets only the Context and the mailbox.
    return mFirstSyncActionFactory.create(mContext, mMailbox);
  }

  @Override
  public Action createResolveRecipients(List<String> to, Optional<ResolveRecipientsOptions> options)
  {
    // Recipients are resolved against the target mailbox under the authenticated rights, and
    // options stay Optional.
    return mResolveRecipientsActionFactory.create(mMailbox, to, mOperationContext, options);
  }
}
