/*
 * Builds per-device reports from a device's stored sync states and its cached Sync and Ping
 * commands. extractStatistics reads the root folder sync state, then the most recent sync state of
 * each local folder listed in it, and totals item counts by folder type. completeDeviceInfo works
 * out the longest heartbeat interval the device asked for and combines it with the device's
 * last-seen time and the clock to decide whether the device counts as online. Both methods look up
 * the mailbox again from the account ID in the stored device row.
 */
package com.jalretia.mobile.v2.engine.devices;

import com.google.inject.Inject;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.core.config.AccountConfig;
import com.jalretia.lib.Error.UnableToDecodeSyncState;
import com.jalretia.lib.Error.UnableToFindSyncState;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.commands.PingCommand;
import com.jalretia.mobile.v2.as.commands.SyncCommand;
import com.jalretia.mobile.v2.as.commands.cache.CacheStorage;
import com.jalretia.mobile.v2.as.commands.cache.CacheStorageImpl;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreReader;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.Clock;

public class DeviceStatisticsExtractor
{

  private final MailboxManager        mMailboxManager;
  private final SyncStateStoreReader  mSyncStateStoreReader;
  private final Clock                 mClock;
  /**
   * Five minutes in milliseconds (300000), the shortest window checkOnline will use, even when the
   * device asked for a shorter heartbeat or none.
   */
  public static final long            ONLINE_TIMEOUT = 1000 * 60 * 5;
  /**
   * Widens the online window by 30% so that a device replying a little after its heartbeat is
   * still counted as online.
   */
  public static final double          TIMEOUT_TOLERANCE = 1.3;

  @Inject
  public DeviceStatisticsExtractor(MailboxManager mailboxManager,
                                   SyncStateStoreReader syncStateStoreReader,
                                   Clock clock
  )
  {
    mMailboxManager = mailboxManager;
    mSyncStateStoreReader = syncStateStoreReader;
    mClock = clock;
  }

  /**
   * Without a root sync state, or when it cannot be decoded, all counts are zero. Otherwise each
   * folder key in the root state is either counted as a remote folder or read and totalled.
   */
  public DeviceStatistics extractStatistics(DbDeviceInfo dbDeviceInfo)
  {
    Mailbox mailbox= mMailboxManager.getMailboxByAccountId(dbDeviceInfo.
                                                           getAccountId());
    DeviceId deviceId = new DeviceId(dbDeviceInfo.getDeviceId());
    SyncStateReadable rootSyncState;
    try {
      rootSyncState = mSyncStateStoreReader.readMostRecentSyncState(mailbox,
                                                                    deviceId,
                                                                    SyncStateKey.ID_FOLDER_ROOT);
    } catch(UnableToFindSyncState ignore) {
      // Having no root sync state is an expected case and is not logged; a state that cannot be
      // decoded is logged below.
      return emptyStatistics(dbDeviceInfo);
    } catch(UnableToDecodeSyncState e) {
      ZELog.mobile.warn(Utils.exceptionToString(e));
      return emptyStatistics(dbDeviceInfo);
    }
    int remoteFolders = 0;
    int emails = 0;
    int events = 0;
    int contacts = 0;
    int tasks = 0;
    int badItems = 0;
    int states = 0;
    // The root sync state's item keys are the device's folders. Only their keys are used here;
    // their values are not.
    for(ItemId itemId: rootSyncState.getItems().keySet())
    {
      // Folders behind a mountpoint are counted but not opened, so their items never reach the
      // per-type totals.
      if(itemId.hasMountpoint())
      {
        remoteFolders++;
      }
      else
      {
        SyncStateReadable currentSyncState;
        try {
          currentSyncState = mSyncStateStoreReader.readMostRecentSyncState(
                                                       mailbox,
                                                       deviceId,
                                                       itemId);
        } catch(UnableToFindSyncState ignore) {
          // A folder whose state is missing or unreadable is skipped completely, adding neither to
          // the totals nor to states.
          continue;
        } catch(UnableToDecodeSyncState e) {
          ZELog.mobile.warn(Utils.exceptionToString(e));
          continue;
        }
        // folder type codes: 5 mail, 6 contacts, 15 tasks, 11 calendar
        byte folderType = currentSyncState.getFolderType();
        if(folderType== 5)
        {
          emails+=currentSyncState.getItems().size();
        }
        else if(folderType== 6)
        {
          contacts+=currentSyncState.getItems().size();
        }
        else if(folderType== 15)
        {
          tasks+=currentSyncState.getItems().size();
        }
        else if(folderType== 11)
        {
          events+=currentSyncState.getItems().size();
        }
        // Bad items and states are counted for every folder that was read, including folder types
        // outside the four counted above. For example, two mail folders with 10 and 3 items and
        // one folder of another type give emails=13 and states=3.
        badItems+=currentSyncState.getBadItems().size();
        states++;
      }
    }
    return new DeviceStatistics(completeDeviceInfo(dbDeviceInfo),
                                remoteFolders,
                                badItems,
                                emails,
                                events,
                                contacts,
                                tasks,
                                states);
  }


  /**
   * Any failure while building the extra values, such as the mailbox lookup or the cache read,
   * gives a lookup timeout of 0 with both flags false, so callers never see an exception from this
   * method.
   */
  public FullDeviceInfo completeDeviceInfo(final DbDeviceInfo dbDeviceInfo)
  {
    try {
      final Mailbox mailbox = mMailboxManager.getMailboxByAccountId(
                                                      dbDeviceInfo.getAccountId());
      final CacheStorage cacheStorage = new CacheStorageImpl(mClock,
                                                             mailbox,
                                                             new DeviceId(dbDeviceInfo.getDeviceId()));
      AccountConfig accountConfig = new AccountConfig(mailbox);
      // The timeout is in milliseconds and is 0 when no heartbeat or wait was cached; checkOnline
      // then falls back to ONLINE_TIMEOUT.
      long lastPingTimeout = readLastPingTimeout(cacheStorage);
      boolean isOnline = checkOnline(lastPingTimeout,
                                     dbDeviceInfo.getLastSeen().getTime());
      boolean hasMobilePassword = !accountConfig.getMobilePassword().isEmpty();
      return new FullDeviceInfo(dbDeviceInfo,
                                lastPingTimeout,
                                isOnline,
                                hasMobilePassword);
    } catch (Exception e ) {
      return new FullDeviceInfo(dbDeviceInfo, 0, false, false);
    }
  }

  @VisibleForTesting
  public long readLastPingTimeout(final CacheStorage cacheStorage)
  {
    // Returns the larger of the Sync and Ping intervals, in milliseconds. For example, Sync
    // heartbeat 540 and Ping heartbeat 900 give 900000.
    long lastPingTimeout = 0;
    if(cacheStorage.hasCommand("Sync")) {
        SyncCommand syncCommand = (SyncCommand) cacheStorage.loadCommand("Sync");
        Optional<Long> heartbeat = syncCommand.getHeartbeat();
        Optional<Long> wait = syncCommand.getWait();
        // Sync heartbeat is in seconds and wait is in minutes, so wait 10 gives 600000. The wait
        // is used only when no heartbeat is present.
        if(heartbeat.hasValue()) {
          lastPingTimeout = Math.max(lastPingTimeout, heartbeat.getValue() * 1000);
        } else if(wait.hasValue()) {
          lastPingTimeout = Math.max(lastPingTimeout, wait.getValue() * 60 * 1000);
        }
    }
    if(cacheStorage.hasCommand("Ping")) {
      PingCommand pingCommand = (PingCommand) cacheStorage.loadCommand("Ping");

      Optional<Long> hearbeat = pingCommand.getHeartBeat();
      if(hearbeat.hasValue()) {
        lastPingTimeout = Math.max(lastPingTimeout, hearbeat.getValue() * 1000);
      }
    }
    return lastPingTimeout;
  }

  @VisibleForTesting
  public boolean checkOnline(long lastPingTimeout, long lastSeenDate)
  {
    // Example: with a timeout of 0 the window is 300000 × 1.3 = 390000 ms, so a device last seen 6
    // minutes ago is online and one seen 7 minutes ago is not; a 900000 ms heartbeat widens it to
    // 1170000 ms.
    lastPingTimeout = Math.max(ONLINE_TIMEOUT, lastPingTimeout);
    long lastSeenWithMargin = lastSeenDate + (long) (lastPingTimeout * TIMEOUT_TOLERANCE);
    return (lastSeenWithMargin >= mClock.now());
  }

  /**
   * Used when no folder data can be read; the stored device row is passed without the online and
   * heartbeat values added.
   */
  private DeviceStatistics emptyStatistics(DbDeviceInfo dbDeviceInfo)
  {
    return new DeviceStatistics(dbDeviceInfo, 0, false, false, 0, 0, 0, 0, 0, 0);
  }

}
