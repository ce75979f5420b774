/*
 * Builds actions that carry out mobile-sync requests against accounts reached through mountpoints,
 * rather than against the caller's own mailbox. Each supported request packs its arguments under
 * fixed string keys into a Container. That Container goes into a RemoteAction, together with the
 * stream provider, the context, the target account and the event decoder. The target account comes
 * from one of two places: the account id inside a parsed sync key or attachment reference, looked
 * up in Provisioning, or an item id resolved against the caller's mailbox by the mountpoint
 * resolver. Collection, meeting, estimate, move and abort requests are wrapped in a
 * PointOfFailureAction with a request-specific recovery factory. Updates, creates and moves that
 * cross accounts get a ready status event instead of a remote call.
 */
package com.jalretia.mobile.v2.engine.actions.remote;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.InvalidSyncKeyError;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.assembler.ActionFactory;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.commands.ProvisionCommand;
import com.jalretia.mobile.v2.as.commands.SearchStore;
import com.jalretia.mobile.v2.as.commands.types.ResolveRecipientsOptions;
import com.jalretia.mobile.v2.as.commands.types.SourceData;
import com.jalretia.mobile.v2.as.events.CollectionCreateEvent;
import com.jalretia.mobile.v2.as.events.CollectionUpdateResponseEvent;
import com.jalretia.mobile.v2.as.events.ItemMovedEvent;
import com.jalretia.mobile.v2.as.events.types.CollectionsSyncStatus;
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
import com.jalretia.mobile.v2.engine.actions.PointOfFailureAction;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncStateContainer;
import com.jalretia.mobile.v2.engine.actions.factories.IgnoreRemoteErrorRecoveryActionFactory;
import com.jalretia.mobile.v2.engine.actions.factories.MountpointResolver;
import com.jalretia.mobile.v2.engine.actions.factories.RecoveryRemoteCollectionCreateActionFactory;
import com.jalretia.mobile.v2.engine.actions.factories.RecoveryRemoteCollectionDeleteActionFactory;
import com.jalretia.mobile.v2.engine.actions.factories.RecoveryRemoteCollectionUpdateActionFactory;
import com.jalretia.mobile.v2.engine.actions.factories.RecoveryRemoteGetEstimateActionFactory;
import com.jalretia.mobile.v2.engine.actions.factories.RecoveryRemoteMeetingResponseActionFactory;
import com.jalretia.mobile.v2.engine.actions.factories.RecoveryRemoteMoveItemAction;
import com.jalretia.mobile.v2.engine.actions.factories.RemoteActionFactoryWithSyncStateMaker;
import com.jalretia.mobile.v2.engine.actions.utils.AttachmentNameDecoder;
import com.jalretia.mobile.v2.engine.notifier.ChangesCollector;
import com.jalretia.mobile.v2.engine.notifier.ObserverKey;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchFolderException;

/**
 * Injected with Guice; only the Context is supplied per instance through assisted injection, so
 * one factory serves one caller's context. Requests not handled here throw
 * UnsupportedOperationException when called.
 */
public class RemoteActionFactory implements ActionFactory
{

  @NotNull private final MountpointResolver                         mMountpointResolver;
  @NotNull private final Provisioning                               mProvisioning;
  @NotNull private final RemoteEventDecoder                         mRemoteEventDecoder;
  @NotNull private final RemoteActionFactoryWithSyncStateMaker      mRemoteActionFactoryWithSyncStateMaker;
  @NotNull private final ZxLinkStreamProvider                       mZxLinkStreamProvider;
  @NotNull private final Context                                    mContext;
  @NotNull private final ChangesCollector                           mChangesCollector;
  /**
   * Mailbox of the context's account, looked up once at construction; every mountpoint resolution
   * in this class is made relative to it.
   */
  @NotNull private final Mailbox                                    mMailbox;

  @Inject
  public RemoteActionFactory(
      @NotNull MountpointResolver mountpointResolver,
      @NotNull MailboxManager mailboxManager,
      @NotNull Provisioning provisioning,
      @NotNull RemoteEventDecoder remoteEventDecoder,
      @NotNull RemoteActionFactoryWithSyncStateMaker remoteActionFactoryWithSyncStateMaker,
      @NotNull ZxLinkStreamProvider zxLinkStreamProvider,
      @NotNull ChangesCollector changesCollector,
      @Assisted @NotNull Context context)
  {
    mMountpointResolver = mountpointResolver;
    mProvisioning = provisioning;
    mRemoteEventDecoder = remoteEventDecoder;
    mRemoteActionFactoryWithSyncStateMaker = remoteActionFactoryWithSyncStateMaker;
    mZxLinkStreamProvider = zxLinkStreamProvider;
    mChangesCollector = changesCollector;
    mContext = context;
    // Resolving the mailbox here means every later resolve call uses the same mailbox object, even
    // if the context were to change afterwards.
    mMailbox = mailboxManager.getMailboxByAccount( context.getAccount() );
  }

  /**
   * Returns true only when both item ids resolve to accounts and those accounts have equal ids; a
   * null resolution for either id yields false, so an unresolvable item counts as a different
   * account.
   */
  private boolean checkSameAccount( @NotNull String aItemId1, @NotNull String aItemId2 )
  {
    Account account1 = mMountpointResolver.resolve( mMailbox, ItemId.fromString( aItemId1 ) );
    Account account2 = mMountpointResolver.resolve( mMailbox, ItemId.fromString( aItemId2 ) );
    return account1 != null && account2 != null && account1.getId().equals( account2.getId() );
  }

  private boolean checkSameAccount( @NotNull Account aAccount, @NotNull String aItemId2 )
  {
    // Unlike the two-id overload, the first account is given already resolved, here from a sync
    // key, so only the second id is resolved against the mailbox.
    Account account2 = mMountpointResolver.resolve( mMailbox, ItemId.fromString( aItemId2 ) );
    return account2 != null && aAccount.getId().equals( account2.getId() );
  }

  @Override
  public Action createCollectionsSync( @NotNull String aSyncKey )
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createCollectionUpdate(
      @NotNull String aSyncKey,
      @NotNull String aServerId,
      @NotNull String aDisplayName,
      @NotNull String aParentId )
  {
    // Parsing happens first so that a malformed sync key fails before any account lookup or
    // resolution is done.
    SyncStateKey syncStateKey;
    try
    {
      syncStateKey = SyncStateKey.fromString( aSyncKey );
    }
    catch( InvalidSyncKeyError aInvalidSyncKeyError )
    {
      // The parse error is rethrown unchecked, so callers see a RuntimeException rather than an
      // ActionException.
      throw new RuntimeException( aInvalidSyncKeyError );
    }
    // The account that receives the remote call is the one named inside the sync key, not either
    // of the accounts resolved from the folder ids.
    Account remoteAccount = mProvisioning.getAccountById( syncStateKey.getAccountId() );
    // Renaming or reparenting is sent remotely only when the folder and its new parent resolve to
    // the same account. For example, a folder mounted from account A moved under a parent from
    // account B takes the else branch.
    if( checkSameAccount( aServerId, aParentId ) )
    {
      Container container = new ContainerImpl();
      container.putString( "syncKey", aSyncKey );
      container.putString( "serverId", aServerId );
      container.putString( "displayName", aDisplayName );
      container.putString( "parentId", aParentId );
      return new PointOfFailureAction(
          new ActionAggregator( new RemoteAction(
              mZxLinkStreamProvider,
              container,
              RemoteActionType.CollectionUpdate,
              mContext,
              remoteAccount,
              mRemoteEventDecoder
          ) ),
          new RecoveryRemoteCollectionUpdateActionFactory()
      );
    }
    else
    {
      // No remote call is made; the caller gets a ready update response with the
      // SpecialSystemFolder status instead.
      return new ActionContainer(
          new CollectionUpdateResponseEvent(
              CollectionsSyncStatus.SpecialSystemFolder
          )
      );
    }
  }

  @Override
  public Action createSendMail( @NotNull Optional<InputStream> aMime,
                                @NotNull Optional<Boolean> aSaveInSent )
      throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createSmartForward(
      @NotNull Optional<InputStream> aMime,
      @NotNull Optional<SourceData> aSource,
      @NotNull Optional<Boolean> aSaveInSent,
      @NotNull Optional<Boolean> aReplaceMime )
      throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createSmartReply(
      @NotNull Optional<InputStream> aMime,
      @NotNull Optional<SourceData> aSource,
      @NotNull Optional<Boolean> aSaveInSent,
      @NotNull Optional<Boolean> aReplaceMime )
      throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createCollectionCreate(
      @NotNull String aSyncKey,
      @NotNull String aParentId,
      @NotNull Integer aType,
      @NotNull String aDisplayName )
      throws ActionException
  {
    SyncStateKey syncStateKey;
    try
    {
      syncStateKey = SyncStateKey.fromString( aSyncKey );
    }
    catch( InvalidSyncKeyError aInvalidSyncKeyError )
    {
      throw new RuntimeException( aInvalidSyncKeyError );
    }
    // Here the sync-key account itself is compared with the parent folder's account, so the new
    // folder is only created remotely when the parent lives on that same account.
    Account remoteAccount = mProvisioning.getAccountById( syncStateKey.getAccountId() );
    if( this.checkSameAccount( remoteAccount, aParentId ) )
    {
      Container container = new ContainerImpl();
      container.putString( "syncKey", aSyncKey );
      container.putString( "parentId", aParentId );
      // The Integer type is unboxed and widened to long because the container stores numbers with
      // putLong.
      container.putLong( "type", aType );
      container.putString( "displayName", aDisplayName );
      return new PointOfFailureAction(
          new ActionAggregator( new RemoteAction(
              mZxLinkStreamProvider,
              container,
              RemoteActionType.CollectionCreate,
              mContext,
              remoteAccount,
              mRemoteEventDecoder
          ) ),
          new RecoveryRemoteCollectionCreateActionFactory() );
    }
    else
    {
      // A cross-account or unresolvable parent produces an immediate create event with the
      // SpecialSystemFolder status and no remote call.
      return new ActionContainer(
          new CollectionCreateEvent(
              CollectionsSyncStatus.SpecialSystemFolder
          )
      );
    }
  }

  @Override
  public Action createCollectionDelete(
      @NotNull String aSyncKey,
      @NotNull String aServerId )
      throws ActionException
  {
    SyncStateKey syncStateKey;
    try
    {
      syncStateKey = SyncStateKey.fromString( aSyncKey );
    }
    catch( InvalidSyncKeyError aInvalidSyncKeyError )
    {
      throw new RuntimeException( aInvalidSyncKeyError );
    }
    // The remote account comes only from the sync key; no same-account check is made against the
    // server id before building the delete.
    Account remoteAccount = mProvisioning.getAccountById( syncStateKey.getAccountId() );
    Container container = new ContainerImpl();
    container.putString( "syncKey", aSyncKey );
    container.putString( "serverId", aServerId );
    return new PointOfFailureAction( new ActionAggregator( new RemoteAction(
        mZxLinkStreamProvider,
        container,
        RemoteActionType.CollectionDelete,
        mContext,
        remoteAccount,
        mRemoteEventDecoder
    ) ),
                                     new RecoveryRemoteCollectionDeleteActionFactory()
    );
  }

  @Override
  public Action createSearch( @NotNull SearchStore.StoreType aName, @NotNull String aQuery )
      throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createMeetingResponse(
      int aUserResponse,
      @NotNull String aRequestId,
      @NotNull Optional<Long> aInstanceId )
      throws ActionException
  {
    // The account is resolved from the meeting request's item id, not from a sync key, so the
    // response goes to whichever account the request item is mounted from.
    Account remoteAccount = mMountpointResolver.resolve( mMailbox, aRequestId );
    Container container = new ContainerImpl();
    // The int response code is widened to long to fit the container's numeric setter.
    container.putLong( "userResponse", aUserResponse );
    container.putString( "requestId", aRequestId );
    // The instance id key is written only when a value is present, so an absent instance leaves
    // the key missing rather than storing a placeholder.
    if( aInstanceId.hasValue() )
    {
      container.putLong( "instanceId", aInstanceId.getValue() );
    }
    return new PointOfFailureAction(
        new ActionAggregator( new RemoteAction(
            mZxLinkStreamProvider,
            container,
            RemoteActionType.MeetingResponse,
            mContext,
            remoteAccount,
            mRemoteEventDecoder
        ) ),
        new RecoveryRemoteMeetingResponseActionFactory( aRequestId ) );
  }

  @Override
  public ActionFactoryWithSyncStateContainer createCollectionSyncFactory(
      @NotNull String aServerCollectionId,
      @NotNull String aSyncStateKey,
      long aWindowSize,
      @NotNull Optional<SupportedSync> aSupported,
      @NotNull WindowSizeCounter aWsc )
  {
    // Arguments are evaluated left to right, so a bad sync key throws before the collection id is
    // resolved to an account.
    try
    {
      return new ActionFactoryWithSyncStateContainer( mRemoteActionFactoryWithSyncStateMaker.create(
          mContext,
          SyncStateKey.fromString( aSyncStateKey ),
          aWsc,
          aWindowSize,
          mMountpointResolver.resolve( mMailbox, aServerCollectionId ),
          aServerCollectionId,
          aSupported.optValue( new SupportedSync() ) ) );
    }
    catch( InvalidSyncKeyError aInvalidSyncKeyError )
    {
      throw new RuntimeException( aInvalidSyncKeyError );
    }
  }

  @Override
  public Action createWatchCollectionsChangesForPing(
      long aHeartbeat,
      @NotNull List<FolderInfo> aCollectionsToWatch )
      throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createWatchCollectionsChangesForSync(
      long aHeartbeat,
      @NotNull List<SyncCollection> aSyncCollectionList,
      @NotNull Action aSync )
      throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createCollectionEstimate(
      @NotNull String aSyncKeyString,
      @NotNull String aCollectionIdString,
      long aFilterTypeValue )
  {
    SyncStateKey syncStateKey;
    try
    {
      syncStateKey = SyncStateKey.fromString( aSyncKeyString );
    }
    catch( InvalidSyncKeyError aInvalidSyncKeyError )
    {
      throw new RuntimeException( aInvalidSyncKeyError );
    }
    // The estimate is addressed to the account named in the sync key; the collection id is
    // forwarded as-is under the collectionId key.
    Account remoteAccount = mProvisioning.getAccountById( syncStateKey.getAccountId() );
    Container container = new ContainerImpl();
    container.putString( "syncKey", aSyncKeyString );
    container.putString( "collectionId", aCollectionIdString );
    // The filter type value is stored under the timeWindow key, so that key name is what the
    // container carries, whatever the parameter is called.
    container.putLong( "timeWindow", aFilterTypeValue );
    return new PointOfFailureAction(
        new ActionAggregator( new RemoteAction(
            mZxLinkStreamProvider,
            container,
            RemoteActionType.CollectionEstimate,
            mContext,
            remoteAccount,
            mRemoteEventDecoder
        ) ),
        new RecoveryRemoteGetEstimateActionFactory( aCollectionIdString ) );
  }

  @Override
  public Action createWatchCollectionsAbort( @NotNull List<SyncCollection> aWatchCollectionsChangesAction )
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createWatchCollectionsRemoteAbort()
  {
    // The folders tracked for this account and device pair are fetched; that list drives which
    // remote accounts receive an abort.
    List<ItemId> trackingFolders = mChangesCollector.getFolderInfoForObserver(
        new ObserverKey( mContext.getAccount().getId(), new DeviceId( mContext.getDeviceId() ) ) );
    List<Action> remoteActionList = new ArrayList<Action>();
    Set<Account> remoteAccountSet = new HashSet<Account>();
    for( ItemId folderId : trackingFolders )
    {
      // Folders without a mountpoint belong to the local mailbox and need no remote abort.
      if( !folderId.hasMountpoint() )
      {
        continue;
      }
      Account remoteAccount = null;
      try
      {
        remoteAccount = mMountpointResolver.resolve( mMailbox, folderId );
      }
      catch( NoSuchFolderException e )
      {
        // unresolvable folders are skipped below
      }
      // A null account, whether returned by the resolver or left by a NoSuchFolderException, drops
      // that folder silently.
      if( remoteAccount == null )
      {
        continue;
      }
      // Collecting accounts in a set means several tracked folders from one remote account lead to
      // a single abort, provided the resolver returns equal Account objects. For example, three
      // folders, two mounted from A and one local, give one abort for A.
      remoteAccountSet.add( remoteAccount );
    }
    for( Account remoteAccount : remoteAccountSet )
    {
      Container container = new ContainerImpl();
      // Each abort names the remote account and the caller's device, so the remote side can tell
      // which device's ping to stop.
      container.putString( "accountId", remoteAccount.getId() );
      container.putString( "deviceId", mContext.getDeviceId() );
      remoteActionList.add( new PointOfFailureAction( new ActionAggregator( new RemoteAction(
          mZxLinkStreamProvider,
          container,
          RemoteActionType.AbortRemotePing,
          mContext,
          remoteAccount,
          mRemoteEventDecoder
      ) ),
                                                      new IgnoreRemoteErrorRecoveryActionFactory()
      ) );

    }
    // With no tracked remote folders, the list stays empty and an aggregator of zero actions is
    // returned.
    return new ActionAggregator( remoteActionList );
  }

  @Override
  public Action createMoveItem( @NotNull String aSrc, @NotNull String aDst )
  {
    // The source is resolved here and again on the next line: once inside the account comparison
    // and once to pick the target account.
    boolean sameAccount = checkSameAccount( aSrc, aDst );
    Account remoteAccount = mMountpointResolver.resolve( mMailbox, aSrc );
    // A move is sent remotely only when source and destination share an account; a null resolution
    // for either one also falls to the else branch.
    if( sameAccount )
    {
      Container container = new ContainerImpl();
      container.putString( "serverId", aSrc );
      container.putString( "collectionId", aDst );
      return new PointOfFailureAction( new ActionAggregator( new RemoteAction(
          mZxLinkStreamProvider,
          container,
          RemoteActionType.MoveItem,
          mContext,
          remoteAccount,
          mRemoteEventDecoder
      ) ),
                                       new RecoveryRemoteMoveItemAction( aSrc, aDst )
      );
    }
    else
    {
      // A cross-account move gets an immediate moved event with the ItemLocked status and no
      // remote call.
      return new ActionContainer(
          new ItemMovedEvent( aSrc, aDst, ItemMovedEvent.Status.ItemLocked )
      );
    }
  }

  @Override
  public Action createFetch( @NotNull String aServerId )
  {
    // The fetch goes to whichever account the item id is mounted from.
    Account remoteAccount = mMountpointResolver.resolve( mMailbox, aServerId );
    Container container = new ContainerImpl();
    container.putString( "serverId", aServerId );
    // Unlike the collection and move requests, fetches return a bare RemoteAction with no
    // PointOfFailureAction or recovery factory around it.
    return new RemoteAction(
        mZxLinkStreamProvider,
        container,
        RemoteActionType.Fetch,
        mContext,
        remoteAccount,
        mRemoteEventDecoder
    );
  }

  @Override
  public Action createAttachmentFetch( @NotNull String aFileReference )
  {
    // The target account is taken from the account id that the decoder extracts from the file
    // reference; the full, undecoded reference is still what goes into the container.
    AttachmentNameDecoder attachmentNameDecoder = new AttachmentNameDecoder( aFileReference );
    Account remoteAccount = mProvisioning.getAccountById( attachmentNameDecoder.getAccountId() );
    Container container = new ContainerImpl();
    container.putString( "fileReference", aFileReference );
    return new RemoteAction(
        mZxLinkStreamProvider,
        container,
        RemoteActionType.AttachmentFetch,
        mContext,
        remoteAccount,
        mRemoteEventDecoder
    );
  }

  @Override
  public Action createGetAttachment( @NotNull String aAttachmentName )
  {
    // Same account lookup as the attachment fetch, but the name is stored under the attachmentName
    // key and the action type is GetAttachment.
    AttachmentNameDecoder attachmentNameDecoder = new AttachmentNameDecoder( aAttachmentName );
    Account remoteAccount = mProvisioning.getAccountById( attachmentNameDecoder.getAccountId() );
    Container container = new ContainerImpl();
    container.putString( "attachmentName", aAttachmentName );
    return new RemoteAction(
        mZxLinkStreamProvider,
        container,
        RemoteActionType.GetAttachment,
        mContext,
        remoteAccount,
        mRemoteEventDecoder
    );
  }

  @Override
  public Action createSettings(
      @NotNull Optional<DeviceInformation> aDeviceInfoOptional,
      @NotNull Optional<Boolean> aUserInformationOptional,
      @NotNull Optional<OofData> aOofInformationOptional,
      @NotNull Optional<String> aDeviceInformationOptional )
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createPoliciesConfirm(
      @NotNull Optional<PolicyStatusRequest> aPolicyStatus, @NotNull String aKey )
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createPoliciesSync()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createWipeRequest()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createWipeAcknowledged( ProvisionCommand.WipeStatus aWipeStatusValue )
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createCheckFolderHierarchyAction(
      List<String> aFullHierarchyIdsList,
      Action aWatchCollectionsChangesAction )
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createFirstSyncAction()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createResolveRecipients( List<String> aRecipients, Optional<ResolveRecipientsOptions> aResolveRecipientsOptionsOptional ) throws ActionException
  {
    throw new UnsupportedOperationException();
  }
}
