/*
 * Declares one creation method for each request type. Each method turns values already parsed from
 * a request into an Action that is run later with a writer and an encoder. Optional request fields
 * arrive wrapped in the project's own Optional type, not as nulls. Collection sync differs in
 * shape: it yields a factory tied to one collection and sync key instead of a single Action.
 * SmartActionFactory below implements this interface by picking a local or a remote implementation
 * on each call.
 */
package com.jalretia.mobile.v2.as.assembler;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.commands.ProvisionCommand;
import com.jalretia.mobile.v2.as.commands.SearchStore;
import com.jalretia.mobile.v2.as.commands.types.ResolveRecipientsOptions;
import com.jalretia.mobile.v2.as.commands.types.SourceData;
import com.jalretia.mobile.v2.as.exceptions.ActionException;
import com.jalretia.mobile.v2.as.parsers.FolderInfo;
import com.jalretia.mobile.v2.as.parsers.provisionutils.PolicyStatusRequest;
import com.jalretia.mobile.v2.as.parsers.settings.DeviceInformation;
import com.jalretia.mobile.v2.as.parsers.settings.OofData;
import com.jalretia.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncStateContainer;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounter;

import java.io.InputStream;
import java.util.List;

public interface ActionFactory {

  Action createSendMail( Optional<InputStream> smartactions, Optional<Boolean> saveInSent )
      throws ActionException;

  Action createSmartForward(Optional<InputStream> mime, Optional<SourceData> sourceData, Optional<Boolean> saveInSent, Optional<Boolean> replaceMime)
      throws ActionException;

  Action createSmartReply(Optional<InputStream> mime, Optional<SourceData> sourceData, Optional<Boolean> saveInSent, Optional<Boolean> replaceMime)
      throws ActionException;

  /**
   * Only some creators declare ActionException; others, such as createMoveItem, createFetch and
   * createSettings, cannot report failure through a checked exception.
   */
  Action createCollectionsSync( String syncKey ) throws ActionException;

  Action createCollectionCreate( String syncKey, String serverId, Integer type, String folderName ) throws ActionException;

  Action createCollectionDelete( String syncKey, String collectionId ) throws ActionException;

  Action createCollectionUpdate( String syncKey, String collectionId, String newName, String newServerId ) throws ActionException;

  Action createSearch( SearchStore.StoreType store, String xmlBody )
      throws ActionException;

  Action createMeetingResponse(int requestType, String folderId, Optional<Long> instanceId) throws ActionException;

  /**
   * Returns a factory rather than an Action and, unlike most creators here, declares no checked
   * exception, so implementations must report routing problems some other way.
   */
  ActionFactoryWithSyncStateContainer createCollectionSyncFactory( String collectionId, String syncKey,
                                                                   long conversationDepth, Optional<SupportedSync> supportedSync,
                                                                   WindowSizeCounter windowSizeCounter );

  Action createWatchCollectionsChangesForPing( long heartbeat, List<FolderInfo> folderInfoList ) throws ActionException;

  /**
   * The extra Action argument travels with the watched collections; SmartActionFactory forwards
   * all three values unchanged to its local factory.
   */
  Action createWatchCollectionsChangesForSync( long heartbeat, List<SyncCollection> query, Action action )
      throws ActionException;

  Action createCollectionEstimate( String syncKey, String collectionId, long conversationDepth );

  Action createWatchCollectionsAbort( List<SyncCollection> query );

  Action createWatchCollectionsRemoteAbort( );

  Action createMoveItem( String clientSrcId, String clientDstId );

  Action createFetch( String itemId );

  Action createAttachmentFetch( String fileReference );

  Action createGetAttachment( String name );

  Action createSettings( Optional<DeviceInformation> deviceInformation, Optional<Boolean> requestRight,
                         Optional<OofData> oof, Optional<String> devicePasswordBytes );

  /**
   * Here devicePassword is a plain String, while createSettings takes its password as
   * Optional<String>, so callers must supply a value for this one.
   */
  Action createPoliciesConfirm( Optional<PolicyStatusRequest> policyStatusRequest, String devicePassword );

  Action createPoliciesSync( );

  Action createWipeRequest( );

  Action createWipeAcknowledged( ProvisionCommand.WipeStatus status );

  /**
   * Like createWatchCollectionsChangesForSync, this receives an Action built earlier as an
   * argument, so callers create the inner action first and pass it in.
   */
  Action createCheckFolderHierarchyAction( List<String> fields, Action action );

  Action createFirstSyncAction();

  Action createResolveRecipients(List<String> to, Optional<ResolveRecipientsOptions> options ) throws ActionException;

}
