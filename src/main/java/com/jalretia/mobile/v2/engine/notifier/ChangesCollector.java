/*
 * Service contract for tracking which folders each account and device pair watches and which of
 * those folders have changed. lock and unlock expose the collector's own lock so callers can group
 * several calls together.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.jalretia.lib.switches.Service;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import java.util.List;
import java.util.Map;

import org.openzal.zal.Account;

public interface ChangesCollector extends Service {
  /**
   * Handed to a TrackCallbackHandler on a fresh registration. Item ids passed to it are recorded
   * and published as changes for that one observer.
   */
  public interface ChangesCollectorOnFirstReceiver {
    void notifyFilteredChanges(List<ItemId> itemIds);

  }

  void lock();

  void unlock();

  List<ItemId> getFolderChanges(ObserverKey key);

  /**
   * keepTrack and keepTrackFromRemote share the same parameters. timeoutSeconds sets how long the
   * registration lives before it expires.
   */
  void keepTrack(Account account, DeviceId deviceId, TrackCallbackHandler callback, List<ItemId> foldersToTrack, long timeoutSeconds, Context context) throws Exception;

  void keepTrackFromRemote(Account account, DeviceId deviceId, TrackCallbackHandler callback, List<ItemId> foldersToTrack, long timeoutSeconds, Context context) throws Exception;

  boolean untrack(ObserverKey key);

  Map<ObserverKey, TrackChangesInfo> getObserverForAccount(String key);

  List<ItemId> getFolderInfoForObserver(ObserverKey key);

  void notifyFilteredChange(Map<ObserverKey, List<ItemId>> stringListMap);

  void clearPendingChanges(ObserverKey observerKey, ItemId id);
}
