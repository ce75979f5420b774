/*
 * ActionFactory that builds almost no real actions: most methods throw
 * UnsupportedOperationException at the moment they are called, so a request routed here fails when
 * its action is created rather than when it runs. Only two methods return anything.
 * createCollectionSyncFactory hands collection sync to
 * HandleWrongRequestsActionFactoryWithSyncState, seeded with the folder id and sync-state key, and
 * createAttachmentFetch returns a ready-made NotFound attachment response. The class holds no
 * fields, so its methods need no call order.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.assembler.ActionFactory;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.commands.ProvisionCommand;
import com.jalretia.mobile.v2.as.commands.SearchStore;
import com.jalretia.mobile.v2.as.commands.types.ResolveRecipientsOptions;
import com.jalretia.mobile.v2.as.commands.types.SourceData;
import com.jalretia.mobile.v2.as.events.ItemOperationMailAttachmentFetchResponse;
import com.jalretia.mobile.v2.as.events.data.ItemOperationFetchEventData;
import com.jalretia.mobile.v2.as.events.types.ItemOperationsResponseStatus;
import com.jalretia.mobile.v2.as.exceptions.ActionException;
import com.jalretia.mobile.v2.as.parsers.FolderInfo;
import com.jalretia.mobile.v2.as.parsers.provisionutils.PolicyStatusRequest;
import com.jalretia.mobile.v2.as.parsers.settings.DeviceInformation;
import com.jalretia.mobile.v2.as.parsers.settings.OofData;
import com.jalretia.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.mobile.v2.engine.actions.ActionContainer;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounter;

import java.io.InputStream;
import java.util.List;

/**
 * Only createCollectionSyncFactory and createAttachmentFetch return a value; every other method
 * throws UnsupportedOperationException.
 */
public class HandleWrongRequestsActionFactory implements ActionFactory
{

  /**
   * UnsupportedOperationException is unchecked, so the declared ActionException is never what
   * these methods throw.
   */
  @Override
  public Action createSendMail(Optional<InputStream> mime, Optional<Boolean> saveInSent)
  throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override public Action createSmartForward(
    Optional<InputStream> mime,
    Optional<SourceData> source,
    Optional<Boolean> saveInSent,
    Optional<Boolean> replaceMime
  ) throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override public Action createSmartReply(
    Optional<InputStream> mime,
    Optional<SourceData> source,
    Optional<Boolean> saveInSent,
    Optional<Boolean> replaceMime
  ) throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  /**
   * The sync key is never read; any folder-hierarchy sync request stops here.
   */
  @Override
  public Action createCollectionsSync(String syncKey)
  throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  /**
   * None of the create arguments, including a null collectionType, is checked before the throw.
   */
  @Override
  public Action createCollectionCreate(
    String syncKey,
    String parentId,
    Integer collectionType,
    String collectionDisplayName
  )
  throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createCollectionDelete(String syncKey, String collectionId)
  throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createCollectionUpdate(
    String syncKey,
    String collectionId,
    String newDisplayName,
    String newParentId
  )
  throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createSearch(SearchStore.StoreType storeType, String query)
  throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createMeetingResponse(
    int userResponse,
    String requestId,
    Optional<Long> instanceId
  )
  throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Unlike its neighbours this does not throw, so per-collection sync requests still get a
   * container to work with.
   */
  @Override
  public ActionFactoryWithSyncStateContainer createCollectionSyncFactory(
    String folderId,
    String syncStateKey,
    long timeWindow,
    Optional<SupportedSync> supportedSync,
    WindowSizeCounter windowSizeCounter
  )
  {
    // Only folderId and syncStateKey are passed on; timeWindow, supportedSync and
    // windowSizeCounter are ignored.
    return new ActionFactoryWithSyncStateContainer(
      new HandleWrongRequestsActionFactoryWithSyncState(folderId, syncStateKey)
    );
  }

  @Override
  public Action createWatchCollectionsChangesForPing(
    long heartbeat,
    List<FolderInfo> folderInfoList
  )
  throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  /**
   * The given syncAction is never wrapped or run, because the method throws first.
   */
  @Override
  public Action createWatchCollectionsChangesForSync(
    long heartbeat,
    List<SyncCollection> collections,
    Action syncAction
  )
  throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws as well, so no estimate is produced for any sync key or collection.
   */
  @Override
  public Action createCollectionEstimate(String syncKey, String collectionId, long timeWindow) {
    throw new UnsupportedOperationException();
  }

  @Override public Action createWatchCollectionsAbort(List<SyncCollection> collections)
  {
    throw new UnsupportedOperationException();
  }

  @Override public Action createWatchCollectionsRemoteAbort()
  {
    throw new UnsupportedOperationException();
  }

  @Override public Action createMoveItem(String srcItemId, String dstCollectionId)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Item fetch throws, while attachment fetch below still answers the client.
   */
  @Override
  public Action createFetch(String itemId)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * No mailbox lookup takes place: for any fileRef, even one naming a real attachment, the answer
   * is NotFound.
   */
  @Override public Action createAttachmentFetch(String fileRef)
  {
    // The response is wrapped in an ActionContainer so it can be returned where an Action is
    // expected.
    return new ActionContainer(
      new ItemOperationMailAttachmentFetchResponse(
        new ItemOperationFetchEventData(
          ItemOperationsResponseStatus.NotFound,
          fileRef
        )
      )
    );
  }

  /**
   * Throws unlike createAttachmentFetch, so only attachment fetches by file reference get a reply.
   */
  @Override
  public Action createGetAttachment(String attachmentId)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * No settings argument is looked at, including an empty device password.
   */
  @Override
  public Action createSettings(
    Optional<DeviceInformation> deviceInformation,
    Optional<Boolean> userInformation,
    Optional<OofData> outOfOfficeSettings,
    Optional<String> devicePassword
  )
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Policy confirm, policy sync and the wipe builders below all throw, so no provisioning action
   * can be built here.
   */
  @Override
  public Action createPoliciesConfirm(Optional<PolicyStatusRequest> policyStatus, String fullPolicyKey)
  {
    throw new UnsupportedOperationException();
  }

  @Override public Action createPoliciesSync()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createWipeRequest()
  {
    throw new UnsupportedOperationException();
  }

  @Override public Action createWipeAcknowledged(
    ProvisionCommand.WipeStatus status
  )
  {
    throw new UnsupportedOperationException();
  }

  /**
   * nextAction is never run, since the hierarchy check throws before it could be chained.
   */
  @Override public Action createCheckFolderHierarchyAction(
    List<String> folderList,
    Action nextAction
  )
  {
    throw new UnsupportedOperationException();
  }

  @Override public Action createFirstSyncAction()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Like the rest, any recipient list and options, empty or not, end in
   * UnsupportedOperationException.
   */
  @Override public Action createResolveRecipients(
    List<String> to,
    Optional<ResolveRecipientsOptions> options
  ) throws ActionException
  {
    throw new UnsupportedOperationException();
  }
}
