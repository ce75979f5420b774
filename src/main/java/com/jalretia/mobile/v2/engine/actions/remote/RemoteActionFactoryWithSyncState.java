/*
 * Builds remote actions for one collection sync. Each create method packs its arguments into a
 * fresh Container, adding the sync state key, the collection id and a UUID that is fixed for the
 * life of this factory, then wraps the Container in a RemoteAction of the matching
 * RemoteActionType for RemoteActionParserImpl to rebuild. The UUID ties the calls together:
 * StoreRemoteInformation makes the receiving side build a sync-state factory and store it under
 * that UUID, later sync-state actions are resolved against that entry, and ClearRemoteInformation
 * removes it. The changes probe, the point-of-failure wrapper and the clear-pending-changes action
 * are built locally and send nothing.
 */
package com.jalretia.mobile.v2.engine.actions.remote;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.assembler.ChangesProbe;
import com.jalretia.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.MailCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.mobile.v2.as.parsers.syncutil.TaskCommandData;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.ActionAggregator;
import com.jalretia.mobile.v2.engine.actions.EmptyAction;
import com.jalretia.mobile.v2.engine.actions.PointOfFailureAction;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;
import com.jalretia.mobile.v2.engine.actions.factories.RecoveryRemoteSyncCollectionActionFactory;
import com.jalretia.mobile.v2.engine.assembler.RemoteChangesProbe;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.openzal.zal.Account;

public class RemoteActionFactoryWithSyncState implements ActionFactoryWithSyncState
{

  private final RemoteEventDecoder mRemoteEventDecoder;
  private final ZxLinkStreamProvider mZxLinkStreamProvider;
  private final MailDataEncoderDecoder mMailDataEncoderDecoder;
  private final ContactDataEncoderDecoder mContactDataEncoderDecoder;
  private final CalendarDataEncoderDecode mCalendarDataEncoderDecode;
  private final TaskDataEncoderDecoder mTaskDataEncoderDecoder;
  private final Context mContext;
  private final SyncStateKey mSyncStateKey;
  private final WindowSizeCounter mWindowSizeCounter;
  /**
   * Sent only with StoreRemoteInformation, where the receiving side reads it back with getLong,
   * and passed straight to the changes probe.
   */
  private final long mTimeWindow;
  private final Account mRemoteAccount;
  private final String mCollectionId;
  private final SupportedSync mSupportedSync;
  /**
   * Drawn once per factory in the constructor and sent as "uuid" with every remote action, so the
   * receiving store can find the factory registered by StoreRemoteInformation; two factories for
   * the same collection get separate entries.
   */
  private final UUID mUuid;

  @Inject
  public RemoteActionFactoryWithSyncState(
    RemoteEventDecoder remoteEventDecoder,
    MailDataEncoderDecoder mailDataEncoderDecoder,
    ContactDataEncoderDecoder contactDataEncoderDecoder,
    CalendarDataEncoderDecode calendarDataEncoderDecode,
    TaskDataEncoderDecoder taskDataEncoderDecoder,
    ZxLinkStreamProvider zxLinkStreamProvider,
    @Assisted Context context,
    @Assisted SyncStateKey syncStateKey,
    @Assisted WindowSizeCounter windowSizeCounter,
    @Assisted long timeWindow,
    @Assisted Account remoteAccount,
    @Assisted String collectionId,
    @Assisted SupportedSync supportedSync
  )
  {
    mRemoteEventDecoder = remoteEventDecoder;
    mZxLinkStreamProvider = zxLinkStreamProvider;
    mMailDataEncoderDecoder = mailDataEncoderDecoder;
    mContactDataEncoderDecoder = contactDataEncoderDecoder;
    mCalendarDataEncoderDecode = calendarDataEncoderDecode;
    mTaskDataEncoderDecoder = taskDataEncoderDecoder;
    mContext = context;
    mSyncStateKey = syncStateKey;
    mWindowSizeCounter = windowSizeCounter;
    mTimeWindow = timeWindow;
    mRemoteAccount = remoteAccount;
    mCollectionId = collectionId;
    mSupportedSync = supportedSync;
    mUuid = UUID.randomUUID();
  }

  /**
   * Returns a new Container on each call, so keys added by one create method never reach another
   * action's parameters. The supportedSync sub-container is written only when hasSupported() is
   * true, and the parser treats its absence as an empty Optional.
   */
  private Container createCommonParameters()
  {
    Container parameters = new ContainerImpl();
    parameters.putString("syncStateKey", mSyncStateKey.toString());
    parameters.putString("collectionId", mCollectionId);
    parameters.putString("uuid", mUuid.toString());

    if (mSupportedSync.hasSupported())
    {
      List<String> listStringForSupportedCalendarSync = new ArrayList<String>();
      for (SupportedSync.SupportedCalendar supportedSync : mSupportedSync.getSupportedCalendar())
      {
        // Enum names are sent so the parser can rebuild the values with valueOf; renaming a
        // constant breaks decoding on the receiving side.
        listStringForSupportedCalendarSync.add(supportedSync.name());
      }

      // The list stored under "supportedTask" holds SupportedContact names, and the parser reads
      // that key back into SupportedContact values, so both sides must change together.
      List<String> listStringForSupportedTaskSync = new ArrayList<String>();
      for (SupportedSync.SupportedContact supportedSync : mSupportedSync.getSupportedContact())
      {
        listStringForSupportedTaskSync.add(supportedSync.name());
      }

      Container supportedSyncContainer = new ContainerImpl();
      supportedSyncContainer.putListString("supportedCalendar", listStringForSupportedCalendarSync);
      supportedSyncContainer.putListString("supportedTask", listStringForSupportedTaskSync);
      parameters.putContainer("supportedSync", supportedSyncContainer);
    }
    return parameters;
  }

  /**
   * Every remote action shares this factory's context, remote account, event decoder and window
   * size counter; only the parameters and the type differ.
   */
  private Action createRemoteAction(Container parameters, RemoteActionType type)
  {
    return new RemoteAction(mZxLinkStreamProvider, parameters, type, mContext, mRemoteAccount, mRemoteEventDecoder, mWindowSizeCounter);
  }

  /**
   * Must run on the receiving side before any sync-state action that carries this factory's UUID,
   * because those actions look up the factory stored here.
   */
  @Override
  public Action StoreRemoteInformation()
  {
    Container parameters = createCommonParameters();
    // The only action that carries timeWindow, which the receiving side passes to
    // createCollectionSyncFactory.
    parameters.putLong("timeWindow", mTimeWindow);
    return createRemoteAction(parameters, RemoteActionType.StoreRemoteInformation);
  }

  @Override
  public Action ClearRemoteInformation()
  {
    Container parameters = createCommonParameters();
    return createRemoteAction(parameters, RemoteActionType.ClearRemoteInformation);
  }

  @Override
  public Action createCollectionSyncAction()
  {
    Container parameters = createCommonParameters();
    return createRemoteAction(parameters, RemoteActionType.CollectionSync);
  }

  @Override
  public Action createChangeMailAction(
    ItemId itemId, MailCommandData mailCommandData
  )
  {
    Container parameters = createCommonParameters();
    // The serverId is built from getItemId() here, and the parser turns it back into an ItemId
    // with ItemId.fromString.
    parameters.putString("serverId", String.valueOf(itemId.getItemId()));
    // Command data is encoded to a string by the same encoder type that the parser uses to decode
    // it.
    parameters.putString("mailData", mMailDataEncoderDecoder.encode(mailCommandData));
    return createRemoteAction(parameters, RemoteActionType.ChangeMail);
  }

  @Override
  public Action createWriteSyncStateAction()
  {
    Container parameters = createCommonParameters();
    return createRemoteAction(parameters, RemoteActionType.WriteSyncState);
  }

  /**
   * Not a remote action: the probe is built directly from the stream provider, sync state key,
   * device id, remote account and time window.
   */
  @Override
  public ChangesProbe createChangesProbe()
  {
    return new RemoteChangesProbe(
      mZxLinkStreamProvider,
      mSyncStateKey,
      mContext.getDeviceId(),
      mRemoteAccount,
      mTimeWindow,
      mContext);
  }

  @Override
  public Action createEncodeUpdatedSyncStateAction()
  {
    Container parameters = createCommonParameters();
    return createRemoteAction(parameters, RemoteActionType.EncodeUpdatedSyncState);
  }

  @Override
  public Action createEncodeOldSyncStateAction()
  {
    Container parameters = createCommonParameters();
    return createRemoteAction(parameters, RemoteActionType.EncodeOldSyncState);
  }

  @Override
  public Action createFetch(String itemId)
  {
    Container parameters = createCommonParameters();
    // The id is sent as a raw string, and the parser passes it unchanged to createFetch on the
    // stored factory.
    parameters.putString("serverId", itemId);
    return createRemoteAction(parameters, RemoteActionType.SyncFetch);
  }

  @Override
  public Action createDeleteItem(String itemId, boolean moveInTrash)
  {
    Container parameters = createCommonParameters();
    parameters.putString("serverId", itemId);
    // Read back with getBoolean on the receiving side, so it is always written.
    parameters.putBoolean("moveInTrash", moveInTrash);
    return createRemoteAction(parameters, RemoteActionType.DeleteItem);
  }

  @Override
  public Action createChangeContactAction(
    ItemId itemId, ContactCommandData contactCommandData
  )
  {
    Container parameters = createCommonParameters();
    parameters.putString("serverId", itemId.toString());
    parameters.putString("contactData", mContactDataEncoderDecoder.encode(contactCommandData));
    return createRemoteAction(parameters, RemoteActionType.ChangeContact);
  }

  @Override
  public Action createAddContactAction(String clientId, ContactCommandData contactCommandData)
  {
    Container parameters = createCommonParameters();
    // New items are identified by the client's id rather than a server id; the contact, calendar
    // and task add methods all send it as "clientId".
    parameters.putString("clientId", clientId);
    parameters.putString("contactData", mContactDataEncoderDecoder.encode(contactCommandData));
    return createRemoteAction(parameters, RemoteActionType.AddContact);
  }

  @Override
  public Action createWindowSizeCounterNotifier(Integer windowSize)
  {
    Container parameters = createCommonParameters();
    // A null window size leaves the key out; the parser reads a missing key as 0 and maps 0 back
    // to null. For example 25 arrives as 25, while null and 0 both arrive as null.
    if (windowSize != null)
    {
      parameters.putLong("windowSize", windowSize);
    }
    return createRemoteAction(parameters, RemoteActionType.WindowSizeCounterNotifier);
  }

  @Override
  public Action createAddCalendarAction(
    String clientId,
    CalendarCommandData calendarCommandData
  )
  {
    Container parameters = createCommonParameters();
    parameters.putString("clientId", clientId);
    parameters.putString("calendarData", mCalendarDataEncoderDecode.encode(calendarCommandData));
    return createRemoteAction(parameters, RemoteActionType.AddCalendar);
  }

  @Override
  public Action createChangeCalendarAction(
    ItemId serverId,
    CalendarCommandData calendarCommandData
  )
  {
    Container parameters = createCommonParameters();
    parameters.putString("serverId", serverId.toString());
    parameters.putString("calendarData", mCalendarDataEncoderDecode.encode(calendarCommandData));
    return createRemoteAction(parameters, RemoteActionType.ChangeCalendar);
  }

  @Override
  public Action createAddTaskAction(String clientId, TaskCommandData taskCommandData)
  {
    Container parameters = createCommonParameters();
    parameters.putString("clientId", clientId);
    parameters.putString("taskData", mTaskDataEncoderDecoder.encode(taskCommandData));
    return createRemoteAction(parameters, RemoteActionType.AddTask);
  }

  @Override
  public Action createCollectionSyncPointOfFailure(
    final SyncCollection collection,
    final ActionAggregator actionAggregator
  )
  {
    // Built locally: the aggregator is wrapped together with a recovery factory that receives this
    // factory and the collection.
    return new PointOfFailureAction(
      actionAggregator, new RecoveryRemoteSyncCollectionActionFactory(this, collection));
  }

  @Override
  public Action createClearPendingChangesAction()
  {
    // Nothing is sent for clearing pending changes; an EmptyAction is returned.
    return new EmptyAction();
  }

  @Override
  public Action createChangeTaskAction(ItemId serverId, TaskCommandData taskCommandData)
  {
    Container parameters = createCommonParameters();
    parameters.putString("serverId", serverId.toString());
    parameters.putString("taskData", mTaskDataEncoderDecoder.encode(taskCommandData));
    return createRemoteAction(parameters, RemoteActionType.ChangeTask);
  }
}
