/*
 * Turns each parsed client command into a tree of Action objects that the engine runs later. Every
 * create overload either answers at once with a status event in an ActionContainer, or asks the
 * injected ActionFactory for work and chains the pieces in an ActionAggregator, most often inside
 * a StartEndWrapperAction. Sync is the deepest path: for each collection it builds store, options,
 * probe and clear steps inside a point-of-failure action, and client commands carried in the
 * request pass through the nested SyncInterpreter and ApplicationData interpreters into one shared
 * list. Provisioning state is read from ProvisionChecker before most work starts. Checked
 * ActionException from the factory is rethrown as RuntimeException.
 */
package com.jalretia.mobile.v2.as.assembler;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.CommandInterpreter;
import com.jalretia.mobile.v2.as.commands.FolderCreateCommand;
import com.jalretia.mobile.v2.as.commands.FolderDeleteCommand;
import com.jalretia.mobile.v2.as.commands.FolderSyncCommand;
import com.jalretia.mobile.v2.as.commands.FolderUpdateCommand;
import com.jalretia.mobile.v2.as.commands.GetAttachmentCommand;
import com.jalretia.mobile.v2.as.commands.GetItemEstimateCommand;
import com.jalretia.mobile.v2.as.commands.ItemOperationsCommand;
import com.jalretia.mobile.v2.as.commands.MeetingResponseCommand;
import com.jalretia.mobile.v2.as.commands.MoveItemsCommand;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.commands.PingCommand;
import com.jalretia.mobile.v2.as.commands.ProvisionCommand;
import com.jalretia.mobile.v2.as.commands.ResolveRecipientsCommand;
import com.jalretia.mobile.v2.as.commands.SearchCommand;
import com.jalretia.mobile.v2.as.commands.SendMailCommand;
import com.jalretia.mobile.v2.as.commands.SettingsCommand;
import com.jalretia.mobile.v2.as.commands.SmartForwardCommand;
import com.jalretia.mobile.v2.as.commands.SmartReplyCommand;
import com.jalretia.mobile.v2.as.commands.SyncCommand;
import com.jalretia.mobile.v2.as.commands.types.GetItemEstimateCollection;
import com.jalretia.mobile.v2.as.commands.types.MoveData;
import com.jalretia.mobile.v2.as.events.CollectionDeleteEvent;
import com.jalretia.mobile.v2.as.events.CollectionOptionsEvent;
import com.jalretia.mobile.v2.as.events.CollectionUpdateResponseEvent;
import com.jalretia.mobile.v2.as.events.CollectionsSyncedEvent;
import com.jalretia.mobile.v2.as.events.GlobalSyncStatusEvent;
import com.jalretia.mobile.v2.as.events.MoreAvailableEvent;
import com.jalretia.mobile.v2.as.events.PingStartEvent;
import com.jalretia.mobile.v2.as.events.PingStatusEvent;
import com.jalretia.mobile.v2.as.events.ProvisionStatusResponseEvent;
import com.jalretia.mobile.v2.as.events.SearchPropertiesEvent;
import com.jalretia.mobile.v2.as.events.SyncInvalidWaitOrHeartbeatEvent;
import com.jalretia.mobile.v2.as.events.types.CollectionsSyncStatus;
import com.jalretia.mobile.v2.as.events.types.ProvisionStatusResponse;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.mobile.v2.as.exceptions.ActionException;
import com.jalretia.mobile.v2.as.parsers.ApplicationDataInterpreter;
import com.jalretia.mobile.v2.as.parsers.CommandInSync;
import com.jalretia.mobile.v2.as.parsers.CommandInSyncInterpreter;
import com.jalretia.mobile.v2.as.parsers.FolderInfo;
import com.jalretia.mobile.v2.as.parsers.MimeSupport;
import com.jalretia.mobile.v2.as.parsers.Query;
import com.jalretia.mobile.v2.as.parsers.SearchRequestInterpreter;
import com.jalretia.mobile.v2.as.parsers.itemoperationsutils.ItemOperationFetchData;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreferenceAggregator;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreferenceType;
import com.jalretia.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.MailCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.NoteCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncAddCommand;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncChangeCommand;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncDeleteCommand;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncFetchCommand;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncOptions;
import com.jalretia.mobile.v2.as.parsers.syncutil.TaskCommandData;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.ActionAggregator;
import com.jalretia.mobile.v2.engine.actions.ActionContainer;
import com.jalretia.mobile.v2.engine.actions.StartEndWrapperAction;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncStateContainer;
import com.jalretia.mobile.v2.engine.assembler.ProvisionCheckerImpl;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounter;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounterProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The CommandInterpreter visitor with Action as its result type; each instance is tied to one
 * Context and one per-account window size counter, so an interpreter built for one account must
 * not serve another.
 */
public class BasicCommandInterpreter implements CommandInterpreter<Action> {

    /**
     * Folder delete and update compare the incoming server id with this value and refuse it with
     * SpecialSystemFolder before any sync key check.
     */
    private static final String MOST_RECENT_CONTACTS_FOLDER = "RI";
    /**
     * 10 * 60 = 600, a count of seconds, matching the seconds-based timeout that the Sync path
     * passes to the watch factory; used as the Ping heartbeat when the client sends none.
     */
    private static final long TEN_MINUTES = 10 * 60;

    /**
     * Declared as ActionFactory but filled from the injected SmartActionFactory, so only
     * ActionFactory methods are called through it.
     */
    private final ActionFactory mActionFactory;
    private final SearchRequestInterpreter mSearchRequestInterpreter;
    private final ProvisionChecker mProvisionChecker;
    private final Context mContext;
    /**
     * Shared by every collection sync factory this interpreter creates, so window size
     * notifications from all collections feed the same per-account counter.
     */
    private final WindowSizeCounter mWindowSizeCounter;

    @Inject
    public BasicCommandInterpreter(SmartActionFactory actionFactory,
                                   SearchRequestInterpreter searchRequestInterpreter,
                                   ProvisionCheckerImpl provisionChecker,
                                   WindowSizeCounterProvider windowSizeCounterProvider,
                                   @Assisted Context context) {
        mActionFactory = actionFactory;
        mSearchRequestInterpreter = searchRequestInterpreter;
        mProvisionChecker = provisionChecker;
        mContext = context;
        // Looks the counter up by account name, so the context must already carry an account when
        // the interpreter is built.
        mWindowSizeCounter = windowSizeCounterProvider.provideCounter(context.getAccount().getName());
    }

    /**
     * Missing fields fall back to defaults: sync key "" , parent "0", type 12 and display name "",
     * so a request carrying only a display name still reaches createCollectionCreate.
     */
    @Override
    public Action create(FolderCreateCommand folderCreateCommand) {
        try {
            return new StartEndWrapperAction(mActionFactory.createCollectionCreate(
                    folderCreateCommand.getSyncKey().optValue(""),
                    folderCreateCommand.getParentId().optValue("0"),
                    folderCreateCommand.getType().optValue(12),
                    folderCreateCommand.getDisplayName().optValue("")
            ));
        } catch (ActionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The special folder test runs first, so a delete of that folder gets SpecialSystemFolder even
     * when it also lacks a sync key; only then does a missing sync key give MalformedRequest.
     */
    @Override
    public Action create(FolderDeleteCommand folderDeleteCommand) {
        try {
            String serverId = folderDeleteCommand.getServerId();
            if (serverId.equals(MOST_RECENT_CONTACTS_FOLDER)) {
                return new StartEndWrapperAction(new ActionContainer(
                        new CollectionDeleteEvent(CollectionsSyncStatus.SpecialSystemFolder)));
            }
            if (!folderDeleteCommand.getSyncKey().hasValue()) {
                return new StartEndWrapperAction(new ActionContainer(
                        new CollectionDeleteEvent(CollectionsSyncStatus.MalformedRequest)));
            }
            // The optValue("") default can no longer apply here because the missing-key case
            // returned above.
            return new StartEndWrapperAction(mActionFactory.createCollectionDelete(
                    folderDeleteCommand.getSyncKey().optValue(""), folderDeleteCommand.getServerId()));
        } catch (ActionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Provisioning is checked before the sync key, so a client that must reprovision gets
     * NeedProvisioningInvalid even for a malformed request.
     */
    @Override
    public Action create(FolderSyncCommand folderSyncCommand) {
        try {
            if (mProvisionChecker.provisioningUpdateRequired()) {
                return new StartEndWrapperAction(new ActionContainer(
                        new CollectionsSyncedEvent("", CollectionsSyncStatus.NeedProvisioningInvalid)));
            } else if (!folderSyncCommand.getSyncKey().hasValue()) {
                return new StartEndWrapperAction(new ActionContainer(
                        new CollectionsSyncedEvent("",
                                CollectionsSyncStatus.MalformedRequest)));
            } else {
                // Capacity 2 covers the longest list built below, the first-sync action plus the
                // collections sync.
                ArrayList<Action> actionList = new ArrayList<>(2);
                // A sync key of "0" puts the first-sync action ahead of the collections sync; for
                // example key "0" yields [firstSync, collectionsSync("0")] while key "7" yields
                // only [collectionsSync("7")].
                if ("0".equals(folderSyncCommand.getSyncKey().getValue())) {
                    actionList.add(mActionFactory.createFirstSyncAction());
                }
                actionList.add(mActionFactory.createCollectionsSync(folderSyncCommand.getSyncKey().getValue()));
                return new StartEndWrapperAction(new ActionAggregator(actionList));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Action create(FolderUpdateCommand folderUpdateCommand) {
        try {
            String serverId = folderUpdateCommand.getServerId();
            if (serverId.equals(MOST_RECENT_CONTACTS_FOLDER)) {
                return new StartEndWrapperAction(new ActionContainer(
                        new CollectionUpdateResponseEvent(
                                CollectionsSyncStatus.SpecialSystemFolder)));
            }
            if (!folderUpdateCommand.getSyncKey().hasValue()) {
                return new StartEndWrapperAction(new ActionContainer(
                        new CollectionUpdateResponseEvent(
                                CollectionsSyncStatus.MalformedRequest)));
            }
            return new StartEndWrapperAction(mActionFactory.createCollectionUpdate(
                    folderUpdateCommand.getSyncKey().optValue(""), folderUpdateCommand.getServerId(),
                    folderUpdateCommand.getDisplayName().optValue(""), folderUpdateCommand.getParentId().optValue("")
            ));
        } catch (ActionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one estimate action per requested collection, in request order; an empty collection
     * list gives an empty aggregator inside the wrapper.
     */
    @Override
    public Action create(GetItemEstimateCommand getItemEstimateCommand) {
        ArrayList<Action> actionList = new ArrayList<>(getItemEstimateCommand.getCollections().size());
        for (GetItemEstimateCollection queryCollection : getItemEstimateCommand.getCollections()) {

            // Stays 0 when the collection carries no options or no filter type; otherwise the
            // filter type is converted to milliseconds and passed as the estimate window.
            long timeWindow = 0;
            if (queryCollection.getSyncOptions().hasValue()) {
                SyncOptions options = queryCollection.getSyncOptions().getValue();
                if (options.getFilterType().hasValue()) {
                    timeWindow = options.getFilterType().getValue().toMilliseconds();
                }
            }

            actionList.add(mActionFactory.createCollectionEstimate(queryCollection.getSyncKey(),
                    queryCollection.getCollectionId(), timeWindow));
        }

        return new StartEndWrapperAction(new ActionAggregator(actionList));
    }

    /**
     * For each fetch item an options event is queued right before its fetch, so the fetch runs
     * with the body preference chosen for that item; pairs follow the request order.
     */
    @Override
    public Action create(ItemOperationsCommand itemOperationsCommand) {
        List<Action> actionList = new LinkedList<>();

        for (ItemOperationFetchData fetchData : itemOperationsCommand.getFetchData()) {
            BodyPreference bodyPreference;
            if (fetchData.getOptions().hasValue()) {
                // Preference order here is Mime, then Html, then PlainText, which differs from the
                // Html-first order used for Sync in ExtractBodyPreference.
                bodyPreference = fetchData.getOptions().getValue()
                        .getBodyPreferenceAggregator().getValue()
                        .getBestBodyPreference(BodyPreferenceType.Mime, BodyPreferenceType.Html,
                                BodyPreferenceType.PlainText);
            } else {
                // With no fetch options the item is fetched as Mime with no truncation or other
                // limits.
                bodyPreference = new BodyPreference(BodyPreferenceType.Mime, new Optional<>(),
                        new Optional<>(), new Optional<>());
            }

            actionList.add(new ActionContainer(new CollectionOptionsEvent(bodyPreference)));

            // A file reference wins over a server id, and a server id wins over the long id, which
            // is read without a presence check.
            if (fetchData.getFileReference().hasValue()) {
                String fileRef = fetchData.getFileReference().getValue();
                actionList.add(mActionFactory.createAttachmentFetch(fileRef));
            } else if (fetchData.getServerId().hasValue()) {
                actionList.add(mActionFactory.createFetch(fetchData.getServerId().getValue()));
            } else {
                actionList.add(mActionFactory.createFetch(fetchData.getLongId().getValue()));
            }
        }

        // Runs after the fetch list is built, so a request that also asks to empty a folder or
        // move items throws and returns no action at all, not even for its fetches.
        if (!itemOperationsCommand.getEmptyFolderContent().isEmpty() ||
                !itemOperationsCommand.getMoveData().isEmpty()) {
            throw new UnsupportedOperationException();
        }

        return new StartEndWrapperAction(new ActionAggregator(actionList));
    }

    /**
     * Reads user response and request id with getValue, so both must be present; the instance id
     * is passed through as given.
     */
    @Override
    public Action create(MeetingResponseCommand executable) {
        try {
            return new StartEndWrapperAction(mActionFactory.createMeetingResponse(
                    executable.getUserResponse().getValue(),
                    executable.getRequestId().getValue(),
                    executable.getInstanceId()));
        } catch (ActionException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * One move action per entry, in request order; the move data list itself is read with getValue
     * and must be present.
     */
    @Override
    public Action create(MoveItemsCommand moveItemsCommand) {
        List<Action> actionList = new LinkedList<>();

        for (MoveData moveData : moveItemsCommand.getMoveDataList().getValue()) {
            actionList.add(mActionFactory.createMoveItem(
                    moveData.getSrcMsgId().getValue(),
                    moveData.getDstFldId().getValue()
            ));
        }

        return new StartEndWrapperAction(new ActionAggregator(actionList));
    }

    /**
     * When reprovisioning is needed the client gets a ping start and a FolderHierarchySync status
     * at once, with no watch set up.
     */
    @Override
    public Action create(PingCommand pingCommand) {
        if (mProvisionChecker.provisioningUpdateRequired()) {
            return new StartEndWrapperAction(new ActionContainer(new PingStartEvent(),
                    new PingStatusEvent(PingStatusEvent.StatusType.FolderHierarchySync)));
        } else {
            final Action sendResponseAction;
            try {
                // The watch waits for changes in the listed folders for the heartbeat in seconds,
                // 600 when the client sent none.
                sendResponseAction = mActionFactory.createWatchCollectionsChangesForPing(
                        pingCommand.getHeartBeat().optValue(TEN_MINUTES),
                        pingCommand.getFolders());
            } catch (ActionException e) {
                throw new RuntimeException(e);
            }

            // The folder item ids let the hierarchy check confirm the watched folders before the
            // watch runs.
            List<String> collectionIdList = new ArrayList<>(pingCommand.getFolders().size());
            for (FolderInfo folderInfo : pingCommand.getFolders()) {
                collectionIdList.add(folderInfo.getItemId());
            }

            // Returned without a StartEndWrapperAction of its own; the factory's hierarchy check
            // wraps the watch action.
            return mActionFactory.createCheckFolderHierarchyAction(collectionIdList, sendResponseAction);
        }
    }

    /**
     * Branches are tried in a fixed order: acknowledge a reported wipe status, else start a
     * pending wipe, else confirm a policy whose status is present, else refuse when provisioning
     * is off, else send the policies. For example a request with a policy but no policy status, no
     * wipe status and no pending wipe falls through to the last two branches.
     */
    @Override
    public Action create(ProvisionCommand provisionCommand) {
        if (provisionCommand.getWipeStatus().hasValue()) {
            return new StartEndWrapperAction(mActionFactory.createWipeAcknowledged(
                    provisionCommand.getWipeStatus().getValue()));
        } else if (mProvisionChecker.isWipePending()) {
            return new StartEndWrapperAction(mActionFactory.createWipeRequest());
        } else if (provisionCommand.getPolicy().hasValue() &&
                provisionCommand.getPolicy().getValue().getPolicyStatus().hasValue()) {
            // The confirm gets the policy status as an Optional and the policy key, or "" when the
            // key is absent.
            return new StartEndWrapperAction(mActionFactory.createPoliciesConfirm(
                    provisionCommand.getPolicy().getValue().getPolicyStatus(),
                    provisionCommand.getPolicy().getValue().getPolicyKey().optValue("")
            ));
        } else {
            // With provisioning disabled the client is told NoPolicyForThisClient and gets no
            // policy key.
            if (!mProvisionChecker.isProvisioningEnabled()) {
                return new StartEndWrapperAction(new ActionContainer(
                        new ProvisionStatusResponseEvent(ProvisionStatusResponse.NoPolicyForThisClient,
                                new Optional<>())
                ));
            }
            return new StartEndWrapperAction(mActionFactory.createPoliciesSync());
        }
    }

    /**
     * Builds the query text first, then queues a search-properties event so the search action that
     * follows runs with known options.
     */
    @Override
    public Action create(SearchCommand searchCommand) {
        List<Action> actions = new LinkedList<>();
        try {
            String query = getSearchQuery(searchCommand.getQuery());

            if (searchCommand.getOptions().hasValue()) {
                Optional<SyncOptions> options = searchCommand.getOptions();
                // Fills a plain-text default into the command's own options object when the client
                // gave options without a body preference, so the event below carries it.
                if (!options.getValue().getBodyPreferenceAggregator().hasValue()) {
                    options.getValue().setBodyPreferenceAggregator(getDefaultBodyPreference());
                }
                actions.add(new ActionContainer(new SearchPropertiesEvent(searchCommand.getOptions())));
            } else {
                actions.add(getDefaultSyncOptions());
            }
            actions.add(mActionFactory.createSearch(searchCommand.getStoreType(), query));
            // Returned as a bare ActionAggregator, with no StartEndWrapperAction around it.
            return new ActionAggregator(actions);
        } catch (ActionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * One PlainText preference with no truncation or other limits, wrapped as a present Optional
     * for setBodyPreferenceAggregator.
     */
    private Optional<BodyPreferenceAggregator> getDefaultBodyPreference() {
        BodyPreference bodyPreference = new BodyPreference(BodyPreferenceType.PlainText,
                new Optional<>(), new Optional<>(), new Optional<>());
        BodyPreferenceAggregator bodyPreferenceAggregator =
                new BodyPreferenceAggregator(Arrays.asList(bodyPreference));
        return new Optional<>(bodyPreferenceAggregator);
    }

    /**
     * An AND query is the concatenation of four fragments in a fixed order: content, folder, date
     * after, date before. Without it an EqualTo query is used, and with neither the result is the
     * empty string.
     */
    private String getSearchQuery(Query commandQuery) {
        String query = "";
        if (commandQuery.getSearchAndQuery().hasValue()) {
            query += mSearchRequestInterpreter
                    .createSearchContentAnd(commandQuery.getSearchAndQuery().getValue());
            query += mSearchRequestInterpreter
                    .createSearchInFolderAnd(commandQuery.getSearchAndQuery().getValue());
            query += mSearchRequestInterpreter
                    .createSearchInDateAfterAnd(commandQuery.getSearchAndQuery().getValue());
            query += mSearchRequestInterpreter
                    .createSearchInDateBeforeAnd(commandQuery.getSearchAndQuery().getValue());
        } else if (commandQuery.getEqualTo().hasValue()) {
            query += mSearchRequestInterpreter
                    .generateEqualToQuery(commandQuery.getEqualTo().getValue());
        }
        return query;
    }

    /**
     * Used when a search arrives with no options: builds the same plain-text preference as
     * getDefaultBodyPreference and places it in a full SyncOptions with every other slot empty
     * except the ninth and tenth, set to 0 and 90.
     */
    private Action getDefaultSyncOptions() {
        BodyPreference bodyPreference = new BodyPreference(BodyPreferenceType.PlainText,
                new Optional<>(), new Optional<>(), new Optional<>());
        BodyPreferenceAggregator bodyPreferenceAggregator =
                new BodyPreferenceAggregator(Arrays.asList(bodyPreference));
        SyncOptions defaultSyncOption = new SyncOptions(new Optional<>(),
                new Optional<>(), new Optional<>(),
                new Optional<>(), new Optional<>(),
                new Optional<>(), new Optional<>(),
                new Optional<BodyPreferenceAggregator>(bodyPreferenceAggregator),
                new Optional<>(0), new Optional<>(90),
                new Optional<>(), new Optional<>(),
                new Optional<>(), new Optional<>());
        return new ActionContainer(new SearchPropertiesEvent(new Optional<>(defaultSyncOption)));
    }

    /**
     * Passes device information, user information request, out-of-office data and device password
     * through unchanged; the factory decides what each present part does.
     */
    @Override
    public Action create(SettingsCommand settingsCommand) {
        return new StartEndWrapperAction(mActionFactory.createSettings(
                settingsCommand.getDeviceInformation(), settingsCommand.getGetUserInformation(),
                settingsCommand.getOofData(), settingsCommand.getDevicePassword()));
    }

    /**
     * Hands the MIME content and save-in-sent flag to the factory; a factory ActionException
     * becomes RuntimeException.
     */
    @Override
    public Action create(SendMailCommand sendMailCommand) {
        try {
            return new StartEndWrapperAction(mActionFactory.createSendMail(sendMailCommand.getMime(),
                    sendMailCommand.getSaveInSent()));
        } catch (ActionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Forwards MIME, source data, save-in-sent and replace-MIME flags together so the factory
     * builds one forward action.
     */
    @Override
    public Action create(SmartForwardCommand smartForwardCommand) {
        try {
            return new StartEndWrapperAction(mActionFactory.createSmartForward(smartForwardCommand.getMime(),
                    smartForwardCommand.getSourceData(), smartForwardCommand.getSaveInSent(),
                    smartForwardCommand.getReplaceMime()));
        } catch (ActionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same shape as forward, using the reply's MIME content and source.
     */
    @Override
    public Action create(SmartReplyCommand smartReplyCommand) {
        try {
            return new StartEndWrapperAction(mActionFactory.createSmartReply(smartReplyCommand.getMimeContent(),
                    smartReplyCommand.getSource(), smartReplyCommand.getSaveInSentItems(),
                    smartReplyCommand.getReplaceMime()));
        } catch (ActionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks run in order: no collections gives NotComplete, reprovisioning gives
     * NeedProvisioningUpdate, Wait together with HeartbeatInterval gives an invalid event. Only
     * then are per-collection actions built.
     */
    @Override
    public Action create(SyncCommand syncCommand) {
        if (syncCommand.getCollections().isEmpty()) {
            return new StartEndWrapperAction(new ActionContainer(
                    new GlobalSyncStatusEvent(SyncStatus.NotComplete)));
        } else if (mProvisionChecker.provisioningUpdateRequired()) {
            return new StartEndWrapperAction(new ActionContainer(
                    new GlobalSyncStatusEvent(SyncStatus.NeedProvisioningUpdate)));
        } else {
            LinkedList<Action> actionList = new LinkedList<>();

            if (syncCommand.getWait().hasValue() && syncCommand.getHeartbeat().hasValue()) {
                // A Sync command must not carry both Wait and HeartbeatInterval.
                return new StartEndWrapperAction(new ActionContainer(
                        new SyncInvalidWaitOrHeartbeatEvent()));
            }
            // A sync that neither waits nor has a heartbeat first aborts local and remote
            // collection watches, then syncs right away.
            if (!syncCommand.getWait().hasValue() && !syncCommand.getHeartbeat().hasValue()) {
                actionList.add(mActionFactory.createWatchCollectionsAbort(syncCommand.getCollections()));
                actionList.add(mActionFactory.createWatchCollectionsRemoteAbort());
            }

            // Each collection gets its own sync factory; a failure for one collection only adds
            // that collection's invalid sync key event, and the rest still sync.
            for (SyncCollection collection : syncCommand.getCollections()) {
                ExtractBodyPreference extractBodyPreference = new ExtractBodyPreference(collection).invoke();
                BodyPreference bodyPreference = extractBodyPreference.getBodyPreference();
                ActionFactoryWithSyncStateContainer syncActionFactoryContainer =
                        mActionFactory.createCollectionSyncFactory(collection.getCollectionId(),
                                collection.getSyncKey(), extractBodyPreference.getTimeWindow(),
                                collection.getSupportedSync(), mWindowSizeCounter);
                if (syncActionFactoryContainer.hasFailed()) {
                    actionList.add(new ActionContainer(syncActionFactoryContainer.getInvalidSyncKeyEvent()));
                } else {
                    ActionFactoryWithSyncState syncActionFactory = syncActionFactoryContainer.getSyncActionFactory();

                    LinkedList<Action> syncCollectionActionList = new LinkedList<>();
                    // Remote information is stored first and cleared last, so every step in
                    // between runs with it in place.
                    syncCollectionActionList.add(syncActionFactory.StoreRemoteInformation());

                    // Sync key "0" only encodes and writes the old sync state, skipping the
                    // options event and probing, so no items are exchanged on that first round.
                    if (collection.getSyncKey().equals("0")) {
                        syncCollectionActionList.add(syncActionFactory.createEncodeOldSyncStateAction());
                        syncCollectionActionList.add(syncActionFactory.createWriteSyncStateAction());
                    } else {
                        // The options event must come before probing so the body preference
                        // applies to items sent in this round.
                        syncCollectionActionList.add(
                                new ActionContainer(new CollectionOptionsEvent(bodyPreference)));

                        syncCollectionActionList.add(createProbingAction(collection, syncActionFactory));
                    }

                    syncCollectionActionList.add(syncActionFactory.ClearRemoteInformation());

                    // The point-of-failure wrapper ties this collection's aggregated steps to the
                    // collection, keeping each collection's failure handling separate.
                    actionList.add(syncActionFactory.createCollectionSyncPointOfFailure(
                            collection,
                            new ActionAggregator(syncCollectionActionList)));
                }
            }

            // All per-collection actions, including invalid sync key events, share one start/end
            // wrapper.
            Action syncAction = new StartEndWrapperAction(new ActionAggregator(actionList));
            if (!syncCommand.getWait().hasValue() && !syncCommand.getHeartbeat().hasValue()) {
                List<String> collectionIdList = new ArrayList<>(syncCommand.getCollections().size());
                for (SyncCollection collection : syncCommand.getCollections()) {
                    collectionIdList.add(collection.getCollectionId());
                }

                // Without Wait or heartbeat the sync is guarded by a folder hierarchy check over
                // every requested collection id.
                return mActionFactory.createCheckFolderHierarchyAction(collectionIdList, syncAction);
            } else {
                // Wait is in minutes and heartbeat in seconds; Wait 5 gives 5 * 60 = 300 seconds,
                // while a heartbeat of 480 is used as 480 seconds.
                long timeoutInSecs = syncCommand.getWait().hasValue() ?
                        syncCommand.getWait().getValue() * 60 :
                        syncCommand.getHeartbeat().getValue();
                try {
                    return mActionFactory.createWatchCollectionsChangesForSync(timeoutInSecs,
                            syncCommand.getCollections(), syncAction);
                } catch (ActionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Returned without a StartEndWrapperAction; the attachment name must be present because it is
     * read with getValue.
     */
    @Override
    public Action create(GetAttachmentCommand getAttachmentCommand) {
        return mActionFactory.createGetAttachment(getAttachmentCommand.getAttachmentName().getValue());
    }

    /**
     * Passes recipients and options through; a factory ActionException becomes RuntimeException.
     */
    @Override
    public Action create(ResolveRecipientsCommand resolveRecipientsCommand) {
        try {
            return new StartEndWrapperAction(mActionFactory.createResolveRecipients(
                    resolveRecipientsCommand.getTo(), resolveRecipientsCommand.getOptions()));
        } catch (ActionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * changesRequested is true when the collection omits GetChanges or sets it true. The command
     * list is shared by both outcome lists, so client commands are handled whether or not server
     * changes turn up.
     */
    private Action createProbingAction(SyncCollection collection, ActionFactoryWithSyncState syncActionFactory) {
        boolean changesRequested = !collection.getChanges().hasValue() ||
                collection.getChanges().getValue();
        boolean hasCommands = !collection.getCommands().isEmpty();

        List<Action> commandActionList = new ArrayList<>();
        if (changesRequested && hasCommands &&
                (!mContext.isiOS() || !mContext.getEasVersion().isAtMost(EasVersion.EAS_25)) &&
                !mContext.isMSTestSuite()) {
            // Send <MoreAvailable />, except to iOS clients on EAS 2.5 or older and to the MS test suite
            commandActionList.add(new ActionContainer(new MoreAvailableEvent()));
        }

        // The interpreter appends one action per client command straight into commandActionList,
        // after any MoreAvailable event, in the order the commands arrived.
        SyncInterpreter changeActionInterpreter = new SyncInterpreter(commandActionList);
        for (CommandInSync commandInSync : collection.getCommands()) {
            commandInSync.interpret(changeActionInterpreter, syncActionFactory);
        }

        List<Action> withChangeActionList = new ArrayList<>();
        List<Action> noChangeActionList = new ArrayList<>();

        // The updated sync state is encoded before any command or sync action in this outcome.
        withChangeActionList.add(syncActionFactory.createEncodeUpdatedSyncStateAction());

        // Server changes are pulled only when the client asked for them and sent no commands; for
        // example GetChanges absent with two client adds skips the collection sync and only
        // applies the adds.
        if (changesRequested && !hasCommands) {
            withChangeActionList.add(
                    syncActionFactory.createWindowSizeCounterNotifier(collection.getWindowSize()));

            // Here we should get add or change or delete blobs
            withChangeActionList.add(syncActionFactory.createCollectionSyncAction());
        }
        withChangeActionList.addAll(commandActionList);
        // The write comes last so the stored state covers every action above it.
        withChangeActionList.add(syncActionFactory.createWriteSyncStateAction());

        // This outcome keeps the old sync state, clears pending changes and still applies client
        // commands, with no write of state.
        noChangeActionList.add(syncActionFactory.createEncodeOldSyncStateAction());
        noChangeActionList.add(syncActionFactory.createClearPendingChangesAction());
        noChangeActionList.addAll(commandActionList);

        // ProbeAction receives the changes probe, both alternative aggregators and the
        // changesRequested flag; the same command Action instances appear in both aggregators.
        return new ProbeAction(collection, syncActionFactory.createChangesProbe(),
                new ActionAggregator(withChangeActionList),
                new ActionAggregator(noChangeActionList), changesRequested,
                syncActionFactory);
    }

    /**
     * Visitor for the data of a client Change command: each supported type becomes a change action
     * on the item named by the command's server id, parsed with ItemId.fromString.
     */
    class ApplicationDataChangeInterpreter implements ApplicationDataInterpreter<Action> {

        private final SyncChangeCommand mSyncChangeCommand;

        ApplicationDataChangeInterpreter(SyncChangeCommand changeCommand) {
            mSyncChangeCommand = changeCommand;
        }

        @Override
        public Action interpret(MailCommandData mailCommandData,
                                ActionFactoryWithSyncState actionFactory) {
            return actionFactory.createChangeMailAction(ItemId.fromString(mSyncChangeCommand.getServerId()),
                    mailCommandData);
        }

        @Override
        public Action interpret(CalendarCommandData calendarCommand,
                                ActionFactoryWithSyncState actionFactory) {
            return actionFactory.createChangeCalendarAction(ItemId.fromString(mSyncChangeCommand.getServerId()),
                    calendarCommand);
        }

        @Override
        public Action interpret(TaskCommandData taskCommandData,
                                ActionFactoryWithSyncState actionFactory) {
            return actionFactory.createChangeTaskAction(ItemId.fromString(mSyncChangeCommand.getServerId()),
                    taskCommandData);
        }

        @Override
        public Action interpret(NoteCommandData noteCommandData,
                                ActionFactoryWithSyncState actionFactory) {
            // Note changes are not handled and throw UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public Action interpret(ContactCommandData contactCommandData,
                                ActionFactoryWithSyncState actionFactory) {
            return actionFactory.createChangeContactAction(
                    ItemId.fromString(mSyncChangeCommand.getServerId()), contactCommandData);
        }
    }

    /**
     * Visitor for the data of a client Add command: calendar, task and contact data become add
     * actions keyed by the command's client id, which must be present.
     */
    class ApplicationDataAddInterpreter implements ApplicationDataInterpreter<Action> {

        private final SyncAddCommand mSyncAddCommand;

        ApplicationDataAddInterpreter(SyncAddCommand syncAddCommand) {
            mSyncAddCommand = syncAddCommand;
        }

        @Override
        public Action interpret(MailCommandData mailCommandData,
                                ActionFactoryWithSyncState actionFactory) {
            // Mail and note adds are not handled and throw UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public Action interpret(CalendarCommandData calendarCommand,
                                ActionFactoryWithSyncState actionFactory) {
            return actionFactory.createAddCalendarAction(mSyncAddCommand.getClientId().getValue(),
                    calendarCommand);
        }

        @Override
        public Action interpret(TaskCommandData taskCommandData,
                                ActionFactoryWithSyncState actionFactory) {
            return actionFactory.createAddTaskAction(mSyncAddCommand.getClientId().getValue(),
                    taskCommandData);
        }

        @Override
        public Action interpret(NoteCommandData noteCommandData,
                                ActionFactoryWithSyncState actionFactory) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Action interpret(ContactCommandData contactCommandData,
                                ActionFactoryWithSyncState actionFactory) {
            return actionFactory.createAddContactAction(mSyncAddCommand.getClientId().getValue(),
                    contactCommandData);
        }
    }

    /**
     * Visitor over the command kinds inside a Sync collection; each visit appends at most one
     * action to the list given at construction, which createProbingAction then shares with its
     * outcome lists.
     */
    class SyncInterpreter implements CommandInSyncInterpreter {

        private final List<Action> mActionList;

        public SyncInterpreter(List<Action> actionList) {
            mActionList = actionList;
        }

        @Override
        public void interpret(SyncAddCommand syncAddCommand,
                              ActionFactoryWithSyncState actionFactory) {
            // A fresh data interpreter per command carries that command's client id into the
            // type-specific add.
            ApplicationDataAddInterpreter applicationDataAddInterpreter =
                    new ApplicationDataAddInterpreter(syncAddCommand);

            Action action = syncAddCommand.getApplicationData()
                    .interpret(applicationDataAddInterpreter, actionFactory);

            mActionList.add(action);
        }

        @Override
        public void interpret(SyncDeleteCommand syncDeleteCommand,
                              ActionFactoryWithSyncState actionFactory) {
            // A delete without a server id is skipped silently and adds no action; the flag true
            // is passed unchanged to createDeleteItem.
            if (syncDeleteCommand.getServerId().hasValue()) {
                mActionList.add(actionFactory.createDeleteItem(
                        syncDeleteCommand.getServerId().getValue(), true));
            }
        }

        @Override
        public void interpret(SyncFetchCommand syncFetchCommand,
                              ActionFactoryWithSyncState actionFactory) {
            // Likewise a fetch without a server id adds nothing.
            if (syncFetchCommand.getServerId().hasValue()) {
                mActionList.add(actionFactory.createFetch(syncFetchCommand.getServerId().getValue()));
            }
        }

        @Override
        public void interpret(SyncChangeCommand syncChangeCommand,
                              ActionFactoryWithSyncState actionFactory) {

            // A fresh data interpreter per command carries that command's server id into the
            // type-specific change.
            ApplicationDataChangeInterpreter applicationDataChangeInterpreter =
                    new ApplicationDataChangeInterpreter(syncChangeCommand);

            Action action = syncChangeCommand.getApplicationData()
                    .interpret(applicationDataChangeInterpreter, actionFactory);

            mActionList.add(action);
        }
    }

    /**
     * Pulls the time window and body preference out of one collection's options; invoke() must run
     * before the getters, otherwise the preference is null and the window 0.
     */
    private class ExtractBodyPreference {
        private SyncCollection mCollection;
        private long mTimeWindow;
        private BodyPreference mBodyPreference;

        public ExtractBodyPreference(SyncCollection collection) {
            mCollection = collection;
            mTimeWindow = 0;
        }

        public BodyPreference getBodyPreference() {
            return mBodyPreference;
        }

        public long getTimeWindow() {
            return mTimeWindow;
        }

        public ExtractBodyPreference invoke() {
            if (mCollection.getSyncOption().hasValue()) {
                SyncOptions options = mCollection.getSyncOption().getValue();

                if (options.getFilterType().hasValue()) {
                    // A filter type becomes a window in milliseconds; without it the window stays
                    // 0.
                    mTimeWindow = options.getFilterType().getValue().toMilliseconds();

                }

                if (options.getBodyPreferenceAggregator().hasValue()) {
                    // An explicit preference list is searched in the order Html, Mime, PlainText.
                    mBodyPreference =
                            options.getBodyPreferenceAggregator()
                                    .getValue()
                                    .getBestBodyPreference(
                                            BodyPreferenceType.Html,
                                            BodyPreferenceType.Mime,
                                            BodyPreferenceType.PlainText);
                } else {
                    MimeSupport mimeSupport;
                    if (options.getMimeSupport().hasValue()) {
                        mimeSupport = options.getMimeSupport().getValue();
                    } else {
                        // Without an explicit preference, missing MIME support counts as Never,
                        // which leads to the plain-text branch below.
                        mimeSupport = MimeSupport.Never;
                    }

                    // Only AlwaysMIME gives a Mime preference, limited by MIME truncation; any
                    // other value gives PlainText limited by the plain truncation option.
                    if (mimeSupport.equals(MimeSupport.AlwaysMIME)) {
                        Optional<Integer> mimeTruncation = new Optional<Integer>();
                        if (options.getMimeTruncation().hasValue()) {
                            mimeTruncation = options.getMimeTruncation();
                        }

                        mBodyPreference = new BodyPreference(BodyPreferenceType.Mime,
                                mimeTruncation, new Optional<>(), new Optional<>());
                    } else {
                        Optional<Integer> truncation = new Optional<Integer>();
                        if (options.getTruncation().hasValue()) {
                            truncation = options.getTruncation();
                        }

                        mBodyPreference = new BodyPreference(BodyPreferenceType.PlainText, truncation,
                                new Optional<>(), new Optional<>());
                    }
                }
            } else {
                // A collection with no options at all gets untruncated PlainText and a window of
                // 0.
                mBodyPreference = new BodyPreference(BodyPreferenceType.PlainText,
                        new Optional<Integer>(),
                        new Optional<>(), new Optional<>());
            }
            return this;
        }
    }
}
