/*
 * Routes each action request to one of two backing factories: the local one for ids without a
 * mountpoint and the remote one for ids that carry a mountpoint, as decoded by ItemId. Other
 * requests, including send mail, smart reply and forward, search, settings, provisioning,
 * recipient lookup and the ping and sync watches, go straight to the local factory, while remote
 * abort always goes to the remote one. Id strings that fail to parse in the String router go to a
 * wrong-requests factory. Moves check both ends, and attachment downloads compare the account
 * named in the attachment with the request's account.
 */
package com.jalretia.mobile.v2.as.assembler;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.InvalidSyncKeyError;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.commands.ProvisionCommand;
import com.jalretia.mobile.v2.as.commands.SearchStore;
import com.jalretia.mobile.v2.as.commands.types.ResolveRecipientsOptions;
import com.jalretia.mobile.v2.as.commands.types.SourceData;
import com.jalretia.mobile.v2.as.events.CollectionCreateEvent;
import com.jalretia.mobile.v2.as.events.CollectionDeleteEvent;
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
import com.jalretia.mobile.v2.engine.actions.ActionContainer;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncStateContainer;
import com.jalretia.mobile.v2.engine.actions.factories.HandleWrongRequestsActionFactory;
import com.jalretia.mobile.v2.engine.actions.factories.LocalActionFactory;
import com.jalretia.mobile.v2.engine.actions.factories.MountpointResolver;
import com.jalretia.mobile.v2.engine.actions.remote.RemoteActionFactory;
import com.jalretia.mobile.v2.engine.actions.utils.AttachmentNameDecoder;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounter;
import com.jalretia.utils.JalretiaVersion;

import java.io.InputStream;
import java.util.List;

import org.openzal.zal.MailboxManager;

public class SmartActionFactory implements ActionFactory {

  /**
   * Receives ids without a mountpoint, plus every request that is not routed.
   */
  private final ActionFactory mLocalActionFactory;
  /**
   * Receives ids that carry a mountpoint, remote abort, and attachment downloads for other
   * accounts.
   */
  private final ActionFactory mRemoteActionFactory;
  private final MountpointResolver mMountpointResolver;
  private final MailboxManager mMailboxManager;
  /**
   * Used only in createGetAttachment, to read the account id of the current request.
   */
  private final Context mContext;
  private ActionFactory mHandleWrongRequestsActionFactory;


  /**
   * With Guice assisted injection the caller supplies the Context through a factory, and the
   * injector provides the other parameters.
   */
  @Inject
  public SmartActionFactory(final LocalActionFactory localActionFactory,
                            final RemoteActionFactory remoteActionFactory,
                            final MountpointResolver mountpointResolver,
                            final MailboxManager mailboxManager,
                            final HandleWrongRequestsActionFactory handleWrongRequestsActionFactory,
                            @Assisted final Context context)
  {
    mLocalActionFactory = localActionFactory;
    mRemoteActionFactory = remoteActionFactory;
    mMountpointResolver = mountpointResolver;
    mMailboxManager = mailboxManager;
    mHandleWrongRequestsActionFactory = handleWrongRequestsActionFactory;
    mContext = context;
  }

  @Override
  public Action createCollectionsSync( final String syncKey )
      throws ActionException {
    return mLocalActionFactory.createCollectionsSync(syncKey);

  }

  @Override
  public Action createSendMail(
      final Optional<InputStream> smartactions,
      final Optional<Boolean> saveInSent)
      throws ActionException {
    return mLocalActionFactory.createSendMail( smartactions, saveInSent );
  }

  @Override
  public Action createSmartForward(Optional<InputStream> mime, Optional<SourceData> sourceData, Optional<Boolean> saveInSent, Optional<Boolean> replaceMime)
      throws ActionException {
    return mLocalActionFactory.createSmartForward(mime, sourceData,saveInSent,replaceMime);
  }

  @Override
  public Action createSmartReply(Optional<InputStream> mime, Optional<SourceData> sourceData, Optional<Boolean> saveInSent, Optional<Boolean> replaceMime)
      throws ActionException {
    return mLocalActionFactory.createSmartReply(mime, sourceData, saveInSent, replaceMime);
  }

  @Override
  public Action createCollectionCreate(
      final String syncKey,
      final String serverId,
      final Integer type,
      final String displayName)
      throws ActionException {
    // The String router already catches parse failures, so this catch covers an
    // IllegalArgumentException raised while the chosen factory builds the action; the client then
    // gets a ParentNotFound status instead of an error.
    try
    {
      final ActionFactory localActionFactory = provideActionFactoryByItemId(serverId);
      return localActionFactory.createCollectionCreate(syncKey, serverId, type, displayName);
    }
    catch (IllegalArgumentException ex)
    {
      return new ActionContainer(new CollectionCreateEvent(CollectionsSyncStatus.ParentNotFound));
    }
  }

  @Override
  public Action createResolveRecipients(List<String> to, Optional<ResolveRecipientsOptions> options) throws ActionException
  {
    return mLocalActionFactory.createResolveRecipients(to, options);
  }

  @Override
  public Action createCollectionUpdate(
      final String syncKey,
      final String serverId,
      final String newName,
      final String newServerId)
      throws ActionException {
    // As with create, a builder-side IllegalArgumentException becomes a FolderNotFound status
    // response.
    try
    {
      final ActionFactory localActionFactory = provideActionFactoryByItemId(serverId);
      return localActionFactory.createCollectionUpdate(syncKey, serverId, newName, newServerId);
    }
    catch (IllegalArgumentException ex)
    {
      return new ActionContainer(new CollectionUpdateResponseEvent(CollectionsSyncStatus.FolderNotFound));
    }
  }

  @Override
  public Action createCollectionDelete( final String syncKey, final String collectionId )
      throws ActionException {
    // A failure while building the delete action becomes FolderNotFound rather than an exception.
    try
    {
      final ActionFactory localActionFactory = provideActionFactoryByItemId(collectionId);
      return localActionFactory.createCollectionDelete(syncKey, collectionId);
    }
    catch (IllegalArgumentException ex)
    {
      return new ActionContainer(new CollectionDeleteEvent(CollectionsSyncStatus.FolderNotFound));
    }
  }

  @Override
  public Action createSearch(SearchStore.StoreType store, String xmlBody)
      throws ActionException {
    return mLocalActionFactory.createSearch(store, xmlBody);
  }

  @Override
  public Action createMeetingResponse(final int requestType, final String folderId, final Optional<Long> instanceId)
      throws ActionException
  {
    // Routed by folderId; a malformed id falls back to the wrong-requests factory instead of
    // throwing.
    final ActionFactory actionFactory = provideActionFactoryByItemId(folderId);
    return actionFactory.createMeetingResponse(requestType, folderId, instanceId);
  }

  @Override
  public ActionFactoryWithSyncStateContainer createCollectionSyncFactory(
      String collectionId, String syncStateKey, long conversationDepth, Optional<SupportedSync> supportedSync, final WindowSizeCounter windowSizeCounter)
  {
    // A malformed collection id makes the wrong-requests factory supply the whole sync factory, so
    // every action later built from it comes from that factory.
    final ActionFactory actionFactory = provideActionFactoryByItemId( collectionId );
    return actionFactory.createCollectionSyncFactory( collectionId, syncStateKey, conversationDepth, supportedSync,
        windowSizeCounter );
  }

  @Override
  public Action createWatchCollectionsChangesForPing(
      final long heartbeat,
      final List<FolderInfo> folderInfoList)
      throws ActionException
  {
    return mLocalActionFactory.createWatchCollectionsChangesForPing( heartbeat, folderInfoList );
  }

  @Override
  public Action createWatchCollectionsChangesForSync(
      final long heartbeat,
      final List<SyncCollection> query,
      Action action)
      throws ActionException
  {
    return mLocalActionFactory.createWatchCollectionsChangesForSync( heartbeat, query, action );
  }

  @Override
  public Action createCollectionEstimate(
      String syncStateKey,
      String collectionId,
      long conversationDepth)
  {
    // Parses the id directly rather than through the String router, so an IllegalArgumentException
    // from ItemId.fromString reaches the caller instead of falling back to the wrong-requests
    // factory.
    final ActionFactory actionFactory = provideActionFactoryByItemId(ItemId.fromString(collectionId));
    return actionFactory.createCollectionEstimate( syncStateKey, collectionId, conversationDepth );
  }

  @Override
  public Action createWatchCollectionsAbort( final List<SyncCollection> query )
  {
    return mLocalActionFactory.createWatchCollectionsAbort( query );
  }

  @Override
  public Action createWatchCollectionsRemoteAbort( )
  {
    // Always remote, whatever collections are being watched.
    return mRemoteActionFactory.createWatchCollectionsRemoteAbort();
  }

  @Override
  public Action createMoveItem( String clientSrcId, String clientDstId )
  {
    // Both ids are parsed without a guard, so a malformed id throws to the caller.
    final ItemId fromItemId = ItemId.fromString( clientSrcId );
    final ItemId toItemId = ItemId.fromString( clientDstId );


    // Example: both ends mounted goes to remote unchanged; a mounted source with local destination
    // item 3 when the current version matches is(2, 4) becomes a remote move to item 3 inside the
    // source's mountpoint; two local ids go to local.
    if( fromItemId.hasMountpoint() && toItemId.hasMountpoint() )
    {
      return mRemoteActionFactory.createMoveItem( clientSrcId, clientDstId );
    }
    else if( JalretiaVersion.current.is(2, 4) && fromItemId.hasMountpoint() && toItemId.getItemId() == 3 )
    {
      return mRemoteActionFactory.createMoveItem( clientSrcId, new ItemId(3, fromItemId.getMountpointId()).toString() );
    }
    else if( !fromItemId.hasMountpoint() && !toItemId.hasMountpoint() )
    {
      return mLocalActionFactory.createMoveItem( clientSrcId, clientDstId );
    }
    else
    {
      // Exactly one end is mounted here: a mounted source with a local destination reports
      // InvalidSource, and the reverse reports InvalidDestination.
      return new ActionContainer(new ItemMovedEvent(
          clientSrcId,
          clientDstId,
          fromItemId.hasMountpoint() ? ItemMovedEvent.Status.InvalidSource : ItemMovedEvent.Status.InvalidDestination
      ));
    }
  }

  @Override
  public Action createFetch(String clientItemId)
  {
    // Uses the ItemId overload, so a bad id throws from ItemId.fromString rather than reaching the
    // wrong-requests factory.
    final ActionFactory localActionFactory = provideActionFactoryByItemId(ItemId.fromString(clientItemId));
    return localActionFactory.createFetch(clientItemId);
  }

  @Override
  public Action createAttachmentFetch(String fileReference)
  {
    // The item id is decoded from the attachment reference, and routing then follows that item's
    // mountpoint.
    final AttachmentNameDecoder attachmentNameDecoder = new AttachmentNameDecoder( fileReference );
    final ActionFactory actionFactory = provideActionFactoryByItemId(attachmentNameDecoder.getItemId());
    return actionFactory.createAttachmentFetch(fileReference);
  }

  @Override
  public Action createGetAttachment(String attachmentName)
  {
    ActionFactory actionFactory;
    final AttachmentNameDecoder attachmentNameDecoder = new AttachmentNameDecoder( attachmentName );
    // Routing here goes by account, not mountpoint: equals is called on the context's id, so a
    // null decoded account simply selects the remote factory.
    String accountName = attachmentNameDecoder.getAccountId();
    if(mContext.getAccount().getId().equals(accountName)) {
      actionFactory = mLocalActionFactory;
    } else {
      actionFactory = mRemoteActionFactory;
    }
    return actionFactory.createGetAttachment(attachmentName);
  }

  @Override
  public Action createSettings(
      final Optional<DeviceInformation> deviceInformation,
      final Optional<Boolean> getUserInformation,
      final Optional<OofData> oofData,
      final Optional<String> devicePassword)
  {
    return mLocalActionFactory.createSettings(deviceInformation, getUserInformation, oofData, devicePassword);
  }

  @Override
  public Action createPoliciesConfirm(
      Optional<PolicyStatusRequest> policyStatusRequest,
      String devicePassword)
  {
    return mLocalActionFactory.createPoliciesConfirm(policyStatusRequest, devicePassword);
  }

  @Override
  public Action createPoliciesSync()
  {
    return mLocalActionFactory.createPoliciesSync();
  }

  @Override
  public Action createWipeRequest()
  {
    return mLocalActionFactory.createWipeRequest();
  }

  @Override
  public Action createWipeAcknowledged(ProvisionCommand.WipeStatus status)
  {
    return mLocalActionFactory.createWipeAcknowledged(status);
  }

  @Override
  public Action createCheckFolderHierarchyAction(List<String> fields, Action action)
  {
    return mLocalActionFactory.createCheckFolderHierarchyAction( fields, action );
  }

  @Override
  public Action createFirstSyncAction()
  {
    return mLocalActionFactory.createFirstSyncAction();
  }

  /**
   * Parses the sync key and routes by the folder it names; an InvalidSyncKeyError is rewrapped as
   * the cause of a checked ActionException.
   */
  private ActionFactory provideActionFactoryBySyncStateKey(String syncStateKey)
      throws ActionException
  {

    SyncStateKey key;
    try
    {
      key = SyncStateKey.fromString(syncStateKey);
    }
    catch (InvalidSyncKeyError e)
    {
      ActionException ex = new ActionException();
      ex.initCause( e );
      throw ex;
    }

    return provideActionFactoryByItemId(key.getFolderId());
  }


  /**
   * The mountpoint is the only test: any mounted id goes remote, everything else goes local.
   */
  private ActionFactory provideActionFactoryByItemId(final ItemId itemId)
  {
    if (itemId.hasMountpoint())
    {
      return mRemoteActionFactory;
    }
    else
    {
      return mLocalActionFactory;
    }
  }

  /**
   * Turns a parse failure into the wrong-requests factory, so callers using this overload get an
   * action for a bad id instead of an IllegalArgumentException from parsing.
   */
  private ActionFactory provideActionFactoryByItemId(final String id)
  {
    final ItemId itemId;
    try
    {
      itemId = ItemId.fromString(id);
    }
    catch (IllegalArgumentException ex)
    {
      return this.mHandleWrongRequestsActionFactory;
    }
    return provideActionFactoryByItemId(itemId);
  }

}
