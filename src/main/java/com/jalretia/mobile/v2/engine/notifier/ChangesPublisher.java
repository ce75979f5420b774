/*
 * Service that registers observers by ObserverKey with a time-to-live and delivers folder changes
 * to them. ChangesCollectorImpl calls notifyChange for each observer that has changes, and only on
 * a true result passes those folders to removeRemoteFolders.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.jalretia.lib.switches.Service;
import com.jalretia.mobile.v2.engine.ItemId;

import java.util.List;

public interface ChangesPublisher extends Service
{
  boolean notifyChange(ObserverKey key, List<ItemId> folderIds);

  boolean isRegistered(ObserverKey key);

  void unregister(ObserverKey key);

  void register(ObserverKey key, ChangesObserver observer, long ttl) throws Exception;

  void timeout(ObserverKey observerKey);

  boolean abort(ObserverKey observerKey);

  boolean abort(ObserverKey observerKey, List<ItemId> folderIds);
}
