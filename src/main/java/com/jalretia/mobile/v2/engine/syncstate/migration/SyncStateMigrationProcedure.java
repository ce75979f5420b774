/*
 * Moves each device's legacy synchronization data, stored in the mailbox's "ZxMobile"
 * configuration, into the newer stores: per-folder sync states, cached Ping and Sync commands, and
 * device tracking records. migrateMailbox walks the device list and runs the three per-device
 * migrations in a fixed order, skipping devices whose last activity is older than
 * DISCARD_SYNCSTATE_DELTA. After a device's states are loaded, a folder's two legacy states
 * (current and previous) are merged into one writable state through migrateDoubleSyncState and
 * migrateSingleSyncState. Cache failures and per-folder failures are logged and skipped, while a
 * failure to load a device's states aborts the whole mailbox. The legacy configuration is deleted
 * last, once every listed device has been handled.
 */
package com.jalretia.mobile.v2.engine.syncstate.migration;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidSyncKeyError;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.DeviceSessionStore;
import com.jalretia.mobile.SyncState;
import com.jalretia.mobile.types.SyncObjectBodyPreference;
import com.jalretia.mobile.types.SyncObjectCollection;
import com.jalretia.mobile.types.SyncObjectContainer;
import com.jalretia.mobile.types.SyncObjectFolder;
import com.jalretia.mobile.types.SyncObjectInteger;
import com.jalretia.mobile.types.SyncObjectOptions;
import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.commands.PingCommand;
import com.jalretia.mobile.v2.as.commands.SyncCommand;
import com.jalretia.mobile.v2.as.commands.cache.CommandCache;
import com.jalretia.mobile.v2.as.commands.cache.CommandCacheFactory;
import com.jalretia.mobile.v2.as.parsers.CommandInSync;
import com.jalretia.mobile.v2.as.parsers.FilterType;
import com.jalretia.mobile.v2.as.parsers.FolderInfo;
import com.jalretia.mobile.v2.as.parsers.MimeSupport;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreferenceAggregator;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreferenceType;
import com.jalretia.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncOptions;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.devices.ActiveDeviceInfo;
import com.jalretia.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.mobile.v2.engine.devices.DeviceTracker;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreWriter;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritableImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.ItemStatus;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Metadata;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.Clock;

/**
 * Stateless apart from its injected collaborators, so one instance can migrate many mailboxes in
 * turn.
 */
public class SyncStateMigrationProcedure
{
  private final SyncStateStoreWriter  mSyncStateStoreWriter;
  private final CommandCacheFactory   mCommandCacheFactory;
  private final DeviceTracker         mDeviceTracker;
  private final DeviceDbManager mDeviceDbManager;
  /**
   * Supplies both the staleness check in migrateMailbox and the modification time stamped on each
   * new sync state, so tests can fix "now".
   */
  private final Clock                 mClock;

  /**
   * Milliseconds inside six months (180 days)
   */
  private static final long DISCARD_SYNCSTATE_DELTA = 6L * 30L * 24L * 60L * 60L * 1000L;

  @Inject
  public SyncStateMigrationProcedure(
      SyncStateStoreWriter syncStateStoreWriter,
      CommandCacheFactory commandCacheFactory,
      DeviceTracker deviceTracker,
      DeviceDbManager deviceDbManager,
      Clock clock)
  {
    mSyncStateStoreWriter = syncStateStoreWriter;
    mCommandCacheFactory = commandCacheFactory;
    mDeviceTracker = deviceTracker;
    mDeviceDbManager = deviceDbManager;
    mClock = clock;
  }

  /**
   * Log contexts are nested: the account context opened here wraps one device context per loop
   * pass, and each is closed in a finally block so an exception cannot leave a stale context
   * behind. If a device's states fail to load, the exception leaves this method before the legacy
   * configuration is removed, so the migration can run again.
   */
  public void migrateMailbox(Mailbox mailbox) throws Exception
  {
    CurrentLogContext.begin().setAccount(mailbox.getAccount()).freeze();

    try
    {
      DeviceSessionStore deviceSessionStore = new DeviceSessionStore(mailbox);
      OperationContext operationContext = mailbox.newOperationContext();

      // Tracks whether the loop ran at least once; discarded devices still count, so their legacy
      // data is removed too.
      boolean noDeviceToMigrate = true;
      for (String deviceId : deviceSessionStore.getDeviceIdList())
      {
        noDeviceToMigrate = false;

        CurrentLogContext.begin().setDeviceId(deviceId).freeze();
        try
        {
          long lastSeen = deviceSessionStore.getLastSeen(deviceId);
          // A lastSeen of 0 or less is treated as unknown and never discarded; otherwise, for
          // example, a device last seen 200 days ago exceeds the 180-day delta and is skipped.
          if((lastSeen > 0) && (mClock.now() - lastSeen > DISCARD_SYNCSTATE_DELTA))
          {
            ZELog.mobile.warn("Discarding old synchronization state");
          }
          else
          {
            // The order matters only for the last step: migrateDeviceDatabaseInfo rereads the
            // "ZxMobile" configuration, which must still exist, so every device is processed
            // before its removal below.
            migrateSynchronizationState(mailbox, deviceSessionStore, operationContext, deviceId);
            migrateCache(mailbox, deviceSessionStore, deviceId);
            migrateDeviceDatabaseInfo(mailbox, deviceId);
          }
        }
        finally
        {
          CurrentLogContext.end();
        }
      }

      // With no devices listed nothing is removed, so an empty or absent legacy configuration is
      // left untouched.
      if(!noDeviceToMigrate){
        ZELog.mobile.info("Removing legacy synchronization state");
        mailbox.removeConfig(operationContext, "ZxMobile");
      }
    }
    finally
    {
      CurrentLogContext.end();
    }
  }

  /**
   * Copies the device's last-seen time from the legacy configuration into the device tracker,
   * using type, user agent and protocol version read from the device database. A missing
   * configuration or key returns early, so the device status is not set either. Any failure is
   * logged only at debug level and does not stop the rest of the migration.
   */
  private void migrateDeviceDatabaseInfo(Mailbox mailbox, String deviceId)
  {
    String lastSeenKey = deviceId + "_last_seen";
    try
    {
      OperationContext operationContext = mailbox.newOperationContext();
      Metadata        metadata = mailbox.getConfig(operationContext, "ZxMobile");
      if(metadata == null || !metadata.containsKey(lastSeenKey))
      {
        return;
      }

      DbDeviceInfo stats = mDeviceDbManager.readDevicesInfo(mailbox,new DeviceId(deviceId));
      ActiveDeviceInfo activeDeviceInfo = new ActiveDeviceInfo(mailbox.getAccountId(),deviceId,stats.getDeviceType(),
          stats.getUserAgent(),stats.getEasVersion(),metadata.getLong(lastSeenKey, 0));
      // A stored value of 0 (also the default when the entry cannot be read) skips the tracker
      // update, but the device status is still written.
      if(activeDeviceInfo.getLastSeen() > 0)
      {
        mDeviceTracker.upsert(activeDeviceInfo);
      }

      mDeviceDbManager.setDeviceStatus(mailbox,deviceId,(byte)1);

    }
    catch (Throwable ex)
    {
      ZELog.mobile.debug("Exception: " + Utils.exceptionToString(ex));
    }
  }

  /**
   * Ping is stored before Sync. Each helper catches its own failures, so a broken Ping entry does
   * not prevent the Sync entry from being stored, or the other way round.
   */
  private void migrateCache(Mailbox mailbox, DeviceSessionStore deviceSessionStore, String deviceId)
  {
    CommandCache commandCache = mCommandCacheFactory.create(mailbox.getAccount(),new DeviceId(deviceId));
    ZELog.mobile.info("Migrating cache for " + deviceId);
    HashMap<String,Object> cacheMap = deviceSessionStore.loadCache(deviceId);
    cachePingCommand(cacheMap,commandCache);
    cacheSyncCommand(cacheMap,commandCache);
  }

  /**
   * Loading the two state maps is not guarded per folder: a failure there propagates to
   * migrateMailbox. After that, each folder is migrated on its own, and a failure is logged and
   * skipped so the remaining folders still migrate.
   */
  private void migrateSynchronizationState(
      Mailbox mailbox,
      DeviceSessionStore deviceSessionStore,
      OperationContext operationContext,
      String deviceId) throws Exception
  {
    final Map<String, SyncState> syncStateMap;
    final Map<String, SyncState> previousSyncStateMap;
    try
    {
      syncStateMap = deviceSessionStore.loadSyncState(deviceId);
      previousSyncStateMap = deviceSessionStore.loadPreviousSyncState(deviceId);
    }
    catch (Exception e)
    {
      throw e;
    }

    for (String key : syncStateMap.keySet())
    {
      String folder = key;
      try
      {
        final SyncState current = syncStateMap.get(key);
        final SyncState previous = previousSyncStateMap.get(key);
        // Keeps only the text after the first "/", used for logging: "abc/12" yields "12", and a
        // key without "/" is kept whole because indexOf returns -1.
        folder = key.substring(key.indexOf("/") + 1);

        ZELog.mobile.debug("Migrating synchronization state of folder " + folder);

        // Only the current state decides whether a folder is migrated; a previous state whose key
        // has no current counterpart is never visited.
        if (current == null)
        {
          ZELog.mobile.info("Not migrating synchronization state of folder " + folder + ": empty synchronization");
          continue;
        }

        // previous may be null here when the folder has only one stored state;
        // migrateDoubleSyncState accepts that.
        final SyncStateWritable syncState = migrateDoubleSyncState(operationContext, mailbox, current, previous);
        mSyncStateStoreWriter.writeSyncState(mailbox, new DeviceId(deviceId), syncState);
      }
      catch (Exception e)
      {
        ZELog.mobile.warn("Unable to migrate device synchronization state for folder " + folder);
        ZELog.mobile.warn(Utils.exceptionToString(e));
        continue;
      }
    }
  }

  /**
   * Rebuilds the cached Sync request from the legacy "Sync_Collections" list and the Ping
   * heartbeat interval, then stores it. Any exception, including one raised by a single collection
   * or by migrateOptions, abandons the whole command, and nothing is stored.
   */
  private void cacheSyncCommand(HashMap<String,Object> cacheMap, CommandCache commandCache)
  {
    try
    {
      List<SyncObjectCollection> collectionList =
          (List<SyncObjectCollection>)cacheMap.get("Sync_Collections");
      List<SyncCollection> newCollection = new LinkedList<>();
      // A missing collection list still stores a Sync command with no collections.
      if(collectionList != null)
      {
        for(SyncObjectCollection collection : collectionList)
        {
          // Entries without a sync key are skipped and do not appear in the stored command.
          if (collection.getSyncKey() == null)
          {
            // Ignore previous params
            continue;
          }
          String syncKey = collection.getSyncKey().toString();
          // Email is the default class when the legacy entry has none; a class string that
          // ItemType rejects makes the whole command fail instead.
          ItemType className = ItemType.Email;
          if ( collection.getRawClass() != null )
          {
            className = ItemType.fromString(collection.getRawClass());
          }
          String collectionId = String.valueOf(collection.getCollectionId());
          boolean deletedAsMove = collection.getDeletesAsMoves();
          Optional<Boolean> getChanges =
              new Optional<>((Boolean)collection.isGetChanges());
          Integer windowSize = collection.getWindowSize();
          Optional<SyncOptions> syncOption =
              new Optional<>( migrateOptions(collection.getOptions()));
          Optional<Boolean> conversationMode =
              new Optional<>( (Boolean)collection.getConversationMode() );
          // Pending commands, supported-sync data and SMS options did not exist in the legacy
          // cache, so they start empty.
          List<CommandInSync> commands = Collections.emptyList();
          Optional<SupportedSync> supportedSync = new Optional<>();
          Optional<SyncOptions> smsOptions = new Optional<>();

          newCollection.add(
              new SyncCollection(
                  syncKey,
                  className,
                  collectionId,
                  deletedAsMove,
                  getChanges,
                  windowSize,
                  syncOption,
                  smsOptions,
                  conversationMode,
                  commands,
                  supportedSync
              ));
        }
      }
      Optional<Long> heartbeat = new Optional<>();
      SyncObjectInteger pingHeartbeatInterval =
          (SyncObjectInteger) cacheMap.get("Ping_HeartbeatInterval");

      // The Sync heartbeat reuses the Ping interval; without one it stays empty.
      if(pingHeartbeatInterval != null)
      {
        heartbeat =
            new Optional<>(
                ((Integer)pingHeartbeatInterval.getValue()).longValue() );
      }
      SyncCommand syncCommand =
          new SyncCommand(
              newCollection, new Optional<>(), new Optional<>(),
              heartbeat, new Optional<>()
          );

      commandCache.storeCommand(syncCommand);
    }
    catch(Throwable ex)
    {
      ZELog.mobile.warn("Unable to migrate device cache");
      ZELog.mobile.debug("Exception: " + Utils.exceptionToString(ex));
    }
  }

  /**
   * Converts legacy collection options into SyncOptions, carrying over only what the legacy object
   * holds: one body preference, the filter, MIME settings, class and truncation. Every other field
   * is left empty.
   */
  private SyncOptions migrateOptions(SyncObjectOptions options)
  {
    SyncObjectBodyPreference bodyPreference = options.getBodyPreference();
    Optional<Integer> truncationSize = new Optional<>();
    // Truncation is set only when the legacy preference declares one, so an absent size stays
    // empty instead of becoming a default number.
    if ( bodyPreference.hasTruncationSize() )
    {
      truncationSize = new Optional<>(bodyPreference.getTruncationSize());
    }
    // The legacy format allowed a single body preference, so the aggregator always wraps a
    // one-element list.
    Optional<BodyPreferenceAggregator> bodyPreferenceAggregator =
        new Optional<>(
            new BodyPreferenceAggregator(
                Arrays.asList(
                    new BodyPreference(
                        BodyPreferenceType.fromCode(bodyPreference.getType()),
                        truncationSize,
                        new Optional<>(),
                        new Optional<>())
                )));
    Optional<FilterType> filterType = new Optional<>();
    if ( options.hasFilterMilliseconds() )
    {
      // The stored value is narrowed to int before FilterType maps it.
      filterType = new Optional<>(FilterType.fromInt(options.getRawFilterMilliseconds().intValue()));
    }
    Optional<Boolean> serverPriority = new Optional<>();
    Optional<Integer> mimeTruncation = new Optional<>(options.getMIMETruncation());
    Optional<MimeSupport> mimeSupport = new Optional<>(MimeSupport.fromCode(options.getMIMESupport()));
    Optional<String> classType = new Optional<>(options.getClassName());
    Optional<Integer> maxItems = new Optional<>();
    Optional<Integer> truncation = new Optional<>(options.getTruncation());
    Optional<Integer> rangeFrom = new Optional<>();
    Optional<Integer> rangeTo = new Optional<>();
    Optional<String> userName = new Optional<>();
    Optional<String> password = new Optional<>();
    Optional<Boolean> deepTraversal = new Optional<>();
    Optional<Boolean> rebuildRequest = new Optional<>();

    SyncOptions newOptions =
        new SyncOptions(
            filterType,serverPriority,mimeTruncation,
            mimeSupport,classType,maxItems,truncation,
            bodyPreferenceAggregator,rangeFrom,rangeTo,
            userName,password,deepTraversal,rebuildRequest);

    return newOptions;
  }

  /**
   * Stores a Ping command only when both the folder list and the heartbeat interval exist; if
   * either is missing, nothing is cached. Like cacheSyncCommand, any exception drops the whole
   * command.
   */
  private void cachePingCommand(HashMap<String,Object> cacheMap,
                                      CommandCache commandCache)
  {
    try
    {
      SyncObjectInteger pingHeartbeatInterval =
          (SyncObjectInteger) cacheMap.get("Ping_HeartbeatInterval");
      SyncObjectContainer pingFolders =
          (SyncObjectContainer) cacheMap.get("Ping_Folders");
      if (
          pingFolders != null && pingHeartbeatInterval != null
          )
      {
        long interval =((Integer)pingHeartbeatInterval.getValue()).longValue() ;
        List<SyncObjectFolder> list =
            (List<SyncObjectFolder>) pingFolders.getValue();
        List<FolderInfo> newFolderInfo = new LinkedList<>();
        for (SyncObjectFolder folder : list)
        {
          ItemType type;
          String cls = folder.getFolderClass();
          // Both null and empty class strings fall back to Email, and so does any string ItemType
          // cannot parse, so one bad folder class never drops the Ping command.
          if (cls != null && !cls.isEmpty())
          {
            try
            {
              type = ItemType.fromString(cls);
            }
            catch (Throwable ex)
            {
              type = ItemType.Email;
            }
          }
          else
          {
            type = ItemType.Email;
          }
          newFolderInfo.add(
              new FolderInfo(String.valueOf(folder.getId()), type ));
        }
        PingCommand pingCommand = new PingCommand(new Optional<>(interval),newFolderInfo);
        commandCache.storeCommand(pingCommand);
      }
    }
    catch(Throwable ex)
    {
      ZELog.mobile.warn("Unable to migrate device cache");
      ZELog.mobile.debug("Exception: " + Utils.exceptionToString(ex));
    }
  }

  /**
   * A device maintains two synchronization states to avoid resending entire folders whenever a sync request fails to
   * reach the client. This method migrates the two states into a single one:
   *
   * <ul>
   *   <li>When the <i>oldest</i> state is null, only the newest state is migrated.</li>
   *
   *   <li>When the two states have the same sync-key, the one with more local items is migrated.</li>
   *
   *   <li>When the two states have different sync-keys but the same random part, the oldest state is migrated as the
   *   original of the newest one.</li>
   * </ul>
   *
   * @param operationContext safety context for executing actions on the database
   * @param mailbox folder's owner mailbox
   * @param current the latest sync state
   * @param previous the oldest sync state
   *
   * @return an updated version of the multistate, containing all the latest synchronization changes
   *
   * @throws InvalidSyncKeyError if a sync state key is empty or unparsable
   */
  private SyncStateWritable migrateDoubleSyncState(
      OperationContext operationContext,
      Mailbox mailbox,
      SyncState current,
      @Nullable SyncState previous) throws InvalidSyncKeyError
  {
    // Stays null unless the two keys differ but share a random part; in that case the previous
    // state becomes the original of the new one.
    SyncStateWritable newPreviousSyncState = null;

    // Both states are upgraded before they are compared, so the key and count checks below read
    // upgraded data.
    current.migrateToLatestVersion(operationContext, mailbox);

    if (previous != null)
    {
      previous.migrateToLatestVersion(operationContext, mailbox);

      // Equal key strings mean both states describe the same sync key. The state with more local
      // items wins, and a tie keeps current: for example, previous with 10 items against current
      // with 8 migrates previous.
      if(previous.toString().equals(current.toString()))
      {
        if(previous.getLocalItemsCount() > current.getLocalItemsCount())
        {
          current = previous;
        }
      }
      else if(previous.getRandom() == current.getRandom())
      {
        newPreviousSyncState = migrateSingleSyncState(mailbox, previous, null);
      }
    }

    return migrateSingleSyncState(mailbox, current, newPreviousSyncState);
  }

  /**
   * Utility method to instantiate a new sync state replacing from an old one. Will throw an {@link InvalidSyncKeyError}
   * if the old sync state key is empty or unparsable.
   */
  private SyncStateWritable migrateSingleSyncState(
      Mailbox mailbox,
      SyncState legacySyncState,
      @Nullable SyncStateWritable original) throws InvalidSyncKeyError
  {
    // The key is parsed from the legacy state's string form; an empty or unparsable string throws
    // InvalidSyncKeyError, which the caller logs for that folder.
    final SyncStateKey key = SyncStateKey.fromString(legacySyncState.toString());
    final Map<ItemId, ItemStatus> itemStatusMap = migrateItemMap(legacySyncState);
    final byte folderType = getFolderType(mailbox, legacySyncState.getFolderId());
    // The same constant is stamped on every migrated state, in both constructor branches below.
    final String lastJalretiaCommit = "f05460b2622f19a08c3c5aef60d87e3fd37bff13";
    // Migrated states restart at sequence 0 and carry an empty set where the constructor takes a
    // collection, so only the item map and key carry over from the legacy state.
    final int sequence = 0;
    final long lastModification = mClock.now();
    final long timeWindow = legacySyncState.getTimeWindow();
    final SupportedSync supportedSyncs = new SupportedSync();

    final SyncStateWritable newSyncState;
    if (original == null)
    {
      newSyncState = new SyncStateWritableImpl(key, itemStatusMap, Collections.emptySet(), folderType,
          lastJalretiaCommit, sequence, lastModification, supportedSyncs
      );
    }
    else
    {
      newSyncState = new SyncStateWritableImpl(key, itemStatusMap, Collections.emptySet(), folderType,
          lastJalretiaCommit, original, sequence, lastModification, supportedSyncs, false
      );
    }

    // The time window is not a constructor argument, so it is copied after construction.
    newSyncState.setTimeWindow(timeWindow);

    return newSyncState;
  }

  /**
   * Replaces the keys of a sync state item map, which used to be of type {@link Integer} and are currently of type
   * {@link ItemId}, mapping the same {@link ItemStatus objects}. The synchronization state owner is used an access
   * point of the legacy map.
   *
   * @param legacySyncState old synchronization state
   *
   * @return a new map mapping the same {@link ItemStatus objects} of the one of the sync state, but using the new key
   *         type.
   */
  private Map<ItemId, ItemStatus> migrateItemMap(SyncState legacySyncState)
  {
    // The legacy item map is the entry stored under the state's owner; other owners' entries are
    // not migrated.
    final Map<Integer, ItemStatus> legacyMap =
        (Map<Integer, ItemStatus>) legacySyncState.getAllItems().get(legacySyncState.getOwner());

    if (legacyMap == null)
    {
      // Returns an immutable empty map, so a state with no items migrates with no items.
      return Collections.emptyMap();
    }

    final Map<ItemId, ItemStatus> newMap = new HashMap<>(legacyMap.size());
    for (Map.Entry<Integer, ItemStatus> oldEntry : legacyMap.entrySet())
    {
      // Only the key type changes: legacy key 42 becomes new ItemId(42), and the status object
      // itself is reused.
      newMap.put(new ItemId(oldEntry.getKey()), oldEntry.getValue());
    }

    return newMap;
  }

  /**
   * Folder id 0 returns -1 without looking anything up; any other id reads the folder's default
   * view, and a view of -1 is replaced by the message type. A folder that cannot be found raises
   * an exception, which fails only that folder's migration.
   */
  private byte getFolderType(
      Mailbox mailbox, int folderId)
  {
    byte folderType;
    if (folderId == 0)
    {
      folderType = -1;
    }
    else
    {
      OperationContext operationContext = mailbox.newOperationContext();
      folderType = mailbox.getFolderById(operationContext, folderId).getDefaultView();

      if (folderType == -1)
      {
        folderType = (byte)5; // MailItem.TYPE_MESSAGE;
      }
    }
    return folderType;
  }
}
