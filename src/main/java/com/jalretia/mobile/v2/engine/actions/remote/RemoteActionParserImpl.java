/*
 * Serves remote action requests on the receiving side. handleRemoteAction reads a
 * RemoteActionRequest from the stream, parseAction turns it into an Action, the action writes its
 * events through a RemoteEventEncoder, and a noMoreEvents header ends the reply. parseAction
 * rebuilds a Context from the two account ids, then picks the action by type, either from a
 * LocalActionFactory made for that context or from the sync-state factory that
 * RemoteInformationStore holds under the request's uuid. StoreRemoteInformation and
 * ClearRemoteInformation create and remove that stored entry, so sync-state types rely on an entry
 * stored earlier for the same uuid. Failures inside the dispatch are logged, reported and
 * rethrown.
 */
package com.jalretia.mobile.v2.engine.actions.remote;

import com.google.inject.Inject;
import com.jalretia.core.ReportManager;
import com.jalretia.core.properties.CoreProperties;
import com.jalretia.lib.Container;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.report.Report;
import com.jalretia.mobile.utils.MobileReportBuilder;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.SyncRemoteWindowSizeCounterEvent;
import com.jalretia.mobile.v2.as.parsers.syncutil.MailCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.ActionContainer;
import com.jalretia.mobile.v2.engine.actions.EmptyAction;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncStateContainer;
import com.jalretia.mobile.v2.engine.actions.factories.EmptyActionFactoryWithSyncState;
import com.jalretia.mobile.v2.engine.actions.factories.LocalActionFactory;
import com.jalretia.mobile.v2.engine.actions.factories.LocalActionFactoryMaker;
import com.jalretia.mobile.v2.engine.notifier.ChangesPublisher;
import com.jalretia.mobile.v2.engine.notifier.ObserverKey;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import java.util.Collections;
import java.util.HashSet;

import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

public class RemoteActionParserImpl implements RemoteActionParser
{

  private final Provisioning mProvisioning;
  private final MailboxManager mMailboxManager;
  private final LocalActionFactoryMaker mLocalActionFactoryMaker;
  private final ContactDataEncoderDecoder mContactDataEncoderDecoder;
  private final MailDataEncoderDecoder mMailDataEncoderDecoder;
  private final CalendarDataEncoderDecode mCalendarDataEncoderDecode;
  private final TaskDataEncoderDecoder mTaskDataEncoderDecoder;
  private final RemoteInformationStore mRemoteInformationStore;
  private final CoreProperties mCoreProperties;
  private final ReportManager mReportManager;
  private final ChangesPublisher mChangesPublisher;

  @Inject
  public RemoteActionParserImpl(
    Provisioning provisioning, MailboxManager mailboxManager,
    LocalActionFactoryMaker localActionFactoryMaker,
    ContactDataEncoderDecoder contactDataEncoderDecoder,
    MailDataEncoderDecoder mailDataEncoderDecoder,
    CalendarDataEncoderDecode calendarDataEncoderDecode,
    TaskDataEncoderDecoder taskDataEncoderDecoder,
    RemoteInformationStore remoteInformationStore, CoreProperties coreProperties,
    ReportManager reportManager,
    ChangesPublisher changesPublisher
  )
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mLocalActionFactoryMaker = localActionFactoryMaker;
    mContactDataEncoderDecoder = contactDataEncoderDecoder;
    mMailDataEncoderDecoder = mailDataEncoderDecoder;
    mCalendarDataEncoderDecode = calendarDataEncoderDecode;
    mTaskDataEncoderDecoder = taskDataEncoderDecoder;
    mRemoteInformationStore = remoteInformationStore;
    mCoreProperties = coreProperties;
    mReportManager = reportManager;
    mChangesPublisher = changesPublisher;
  }

  @Override
  public void handleRemoteAction(ZELinkStream stream) throws Exception
  {
    // The request is a JSON header whose "remoteActionRequest" field holds the serialized request
    // as a string.
    JSONObject request = stream.getJSON();
    RemoteActionRequest remoteActionRequest = RemoteActionRequest.deserialize(
      request.getString("remoteActionRequest"));

    Action action = this.parseAction(remoteActionRequest);

    RemoteEventEncoder encoder = new RemoteEventEncoder(stream);
    // The first argument is null; the encoder writes each event the action produces straight to
    // the stream.
    action.execute(null, encoder);

    // The end marker is written only after execute returns; if parsing or execution throws, the
    // exception propagates and no marker is sent.
    stream.writeHeader(new JSONObject().put("noMoreEvents", true));
    stream.writeEndOfPacket();
  }

  private Action parseAction(RemoteActionRequest request) throws Exception
  {
    // Both account lookups and the Context build happen before the try block, so failures here are
    // not reported by the catch below.
    Account account = mProvisioning.getAccountById(request.getContextAccountId());
    Account remoteAccount = mProvisioning.getAccountById(request.getRemoteAccountId());

    Context context = new Context(
      account,
      remoteAccount,
      request.getClientRequestInfo()
    );

    // The log context stays frozen for the whole dispatch and is ended in the finally block,
    // including when an exception is rethrown.
    CurrentLogContext.begin()
      .setDeviceId(context.getDeviceId())
      .setDeviceModel(context.getDeviceType())
      .setAccount(context.getAccount())
      .setEASVersion(context.getEasVersion().toString())
      .freeze();

    try
    {
      // A local factory is created for every request, even for types that only use the stored
      // sync-state factory.
      LocalActionFactory localActionFactory = mLocalActionFactoryMaker.create(context);

      Container parameters = request.getParameters();
      // A missing uuid yields an empty string; then no lookup is done and
      // actionFactoryWithSyncState stays null, which the cases that use only the local factory do
      // not need.
      String uuid = parameters.optString("uuid", "");
      ActionFactoryWithSyncState actionFactoryWithSyncState = null;
      if (!uuid.isEmpty())
      {
        actionFactoryWithSyncState = mRemoteInformationStore.getByUuid(uuid);
      }
      Action action;
      switch (request.getRemoteActionType())
      {
        case MoveItem:
        {
          action = localActionFactory.createMoveItem(
            parameters.getString("serverId"),
            parameters.getString("collectionId")
          );
          break;
        }
        case CollectionUpdate:
        {
          action = localActionFactory.createCollectionUpdate(
            parameters.getString("syncKey"),
            parameters.getString("serverId"),
            parameters.getString("displayName"),
            parameters.getString("parentId")
          );
          break;
        }
        case CollectionCreate:
        {
          action = localActionFactory.createCollectionCreate(
            parameters.getString("syncKey"),
            parameters.getString("parentId"),
            (int) parameters.getLong("type"),
            parameters.getString("displayName")
          );
          break;
        }
        case CollectionDelete:
        {
          action = localActionFactory.createCollectionDelete(
            parameters.getString("syncKey"),
            parameters.getString("serverId")
          );
          break;
        }
        case MeetingResponse:
        {
          // instanceId is optional: when the key is absent the Optional wraps null.
          Long instanceId = null;
          if (parameters.has("instanceId"))
          {
            instanceId = parameters.getLong("instanceId");
          }
          action = localActionFactory.createMeetingResponse(
            parameters.getInt("userResponse"),
            parameters.getString("requestId"),
            new Optional<Long>(instanceId)
          );
          break;
        }
        case CollectionEstimate:
        {
          action = localActionFactory.createCollectionEstimate(
            parameters.getString("syncKey"),
            parameters.getString("collectionId"),
            parameters.getLong("timeWindow")
          );
          break;
        }
        case Fetch:
        {
          action = localActionFactory.createFetch(request.getParameters().getString("serverId"));
          break;
        }
        case StoreRemoteInformation:
        {
          Optional<SupportedSync> supportedSyncs = new Optional<SupportedSync>();
          // The sender adds supportedSync only when it has supported fields; without it an empty
          // Optional goes to the factory.
          if (parameters.has("supportedSync"))
          {
            Container supportedSyncContainer = parameters.getContainer("supportedSync");
            HashSet<SupportedSync.SupportedCalendar> supportedCalendar =
              new HashSet<SupportedSync.SupportedCalendar>();

            for (String supportedCalendarField : supportedSyncContainer.optListString(
              "supportedCalendar",
              Collections.<String>emptyList()
            ))
            {
              // valueOf throws IllegalArgumentException for an unknown name, which the catch below
              // reports and rethrows.
              supportedCalendar.add(SupportedSync.SupportedCalendar.valueOf(supportedCalendarField));
            }

            HashSet<SupportedSync.SupportedContact> supportedContact =
              new HashSet<SupportedSync.SupportedContact>();
            for (String supportedTaskField : supportedSyncContainer.optListString(
              "supportedTask",
              Collections.<String>emptyList()
            ))
            {
              // Names under "supportedTask" are rebuilt as SupportedContact values, matching how
              // the sender fills that key.
              supportedContact.add(SupportedSync.SupportedContact.valueOf(supportedTaskField));
            }

            supportedSyncs = new Optional<SupportedSync>(
              new SupportedSync(supportedCalendar, supportedContact)
            );
          }
          // These keys and timeWindow are what the sender puts into every StoreRemoteInformation
          // request.
          String syncKey = parameters.getString("syncStateKey");
          String collectionId = parameters.getString("collectionId");

          ActionFactoryWithSyncStateContainer factoryContainer =
            localActionFactory.createCollectionSyncFactory(
              collectionId,
              syncKey,
              parameters.getLong("timeWindow"),
              supportedSyncs,
              request.getWindowSizeCounter()
            );

          // On failure an EmptyActionFactoryWithSyncState is still stored under the uuid, so later
          // sync-state requests with that uuid find a factory, while this reply carries the
          // invalid-sync-key event.
          if (factoryContainer.hasFailed())
          {
            mRemoteInformationStore.put(uuid, new EmptyActionFactoryWithSyncState());
            action = new ActionContainer(factoryContainer.getInvalidSyncKeyEvent());
          }
          else
          {
            // On success the real factory is stored, and nothing but the end marker is streamed
            // back.
            mRemoteInformationStore.put(uuid, factoryContainer.getSyncActionFactory());
            action = new EmptyAction();
          }
          break;
        }
        case ClearRemoteInformation:
        {
          // Drops the uuid's entry and replies with an event wrapping the request's window size
          // counter.
          mRemoteInformationStore.clear(uuid);
          action = new ActionContainer(
            new SyncRemoteWindowSizeCounterEvent(request.getWindowSizeCounter())
          );
          break;
        }
        case CollectionSync:
        {
          // From here on, sync-state cases call the factory stored for the uuid, so a
          // StoreRemoteInformation request with the same uuid must have run first.
          action = actionFactoryWithSyncState.createCollectionSyncAction();
          break;
        }
        case ChangeMail:
        {
          MailCommandData mailCommandData = mMailDataEncoderDecoder.decode(parameters.getString("mailData"));
          action = actionFactoryWithSyncState.createChangeMailAction(
            ItemId.fromString(parameters.getString("serverId")),
            mailCommandData
          );
          break;
        }
        case WriteSyncState:
        {
          action = actionFactoryWithSyncState.createWriteSyncStateAction();
          break;
        }
        case EncodeUpdatedSyncState:
        {
          action = actionFactoryWithSyncState.createEncodeUpdatedSyncStateAction();
          break;
        }
        case EncodeOldSyncState:
        {
          action = actionFactoryWithSyncState.createEncodeOldSyncStateAction();
          break;
        }
        case SyncFetch:
        {
          action = actionFactoryWithSyncState.createFetch(parameters.getString("serverId"));
          break;
        }
        case AttachmentFetch:
        {
          action = localActionFactory.createAttachmentFetch(parameters.getString("fileReference"));
          break;
        }
        case GetAttachment:
        {
          action = localActionFactory.createGetAttachment(parameters.getString("attachmentName"));
          break;
        }
        case DeleteItem:
        {
          action = actionFactoryWithSyncState.createDeleteItem(
            parameters.getString("serverId"),
            parameters.getBoolean("moveInTrash")
          );
          break;
        }
        case ChangeContact:
        {
          action = actionFactoryWithSyncState.createChangeContactAction(
            ItemId.fromString(parameters.getString("serverId")),
            mContactDataEncoderDecoder.decode(parameters.getString("contactData"))
          );
          break;
        }
        case AddContact:
        {
          action = actionFactoryWithSyncState.createAddContactAction(
            parameters.getString("clientId"),
            mContactDataEncoderDecoder.decode(parameters.getString("contactData"))
          );
          break;
        }
        case WindowSizeCounterNotifier:
        {
          // The sender omits windowSize when it is null, so a missing key reads as 0 and is passed
          // on as null; 40 stays 40.
          long windowSize = parameters.optLong("windowSize", 0);
          action = actionFactoryWithSyncState.createWindowSizeCounterNotifier(
            windowSize == 0 ? null : (int) windowSize
          );
          break;
        }
        case AddTask:
        {
          action = actionFactoryWithSyncState.createAddTaskAction(
            parameters.getString("clientId"),
            mTaskDataEncoderDecoder.decode(parameters.getString("taskData"))
          );
          break;
        }
        case ChangeTask:
        {
          action = actionFactoryWithSyncState.createChangeTaskAction(
            ItemId.fromString(parameters.getString("serverId")),
            mTaskDataEncoderDecoder.decode(parameters.getString("taskData"))
          );
          break;
        }
        case AddCalendar:
        {
          action = actionFactoryWithSyncState.createAddCalendarAction(
            parameters.getString("clientId"),
            mCalendarDataEncoderDecode.decode(parameters.getString("calendarData"))
          );
          break;
        }
        case ChangeCalendar:
        {
          action = actionFactoryWithSyncState.createChangeCalendarAction(
            ItemId.fromString(parameters.getString("serverId")),
            mCalendarDataEncoderDecode.decode(parameters.getString("calendarData"))
          );
          break;
        }
        case AbortRemotePing:
        {
          // The ping is aborted right away through ChangesPublisher, during parsing and before
          // execute; the returned EmptyAction adds no events.
          action = new EmptyAction();
          String accountId = parameters.getString("accountId");
          String deviceId = parameters.getString("deviceId");
          ObserverKey observerKey = new ObserverKey(accountId, new DeviceId(deviceId));
          mChangesPublisher.abort(observerKey);
          break;
        }
        default:
        {
          // Unknown types throw, and the catch reports and rethrows them like any other failure.
          throw new UnsupportedOperationException();
        }
      }

      return action;
    }
    catch (Exception e)
    {
      ZELog.mobile.debug(Utils.exceptionToString(e));
      // The report is built from the context, the request and the sensitive-data setting from
      // CoreProperties, and the original exception is then rethrown unchanged.
      Report report = new MobileReportBuilder(context, e, true)
        .buildRemote(request, mCoreProperties.canSendSensitiveData());
      mReportManager.doReport(report);
      throw e;
    }
    finally
    {
      CurrentLogContext.end();
    }
  }
}
