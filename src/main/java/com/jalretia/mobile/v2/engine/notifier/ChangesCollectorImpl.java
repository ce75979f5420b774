/*
 * Singleton that holds the tracking state in two maps: ObserverKey (account id plus device id) to
 * TrackChangesInfo, and Mailbox to the listener registered on it. keepTrack and
 * keepTrackFromRemote create or refresh an entry that expires at now plus the timeout, make sure
 * the mailbox has a "zxmobile" listener, and tell the callback whether this counts as a fresh
 * registration. Changes come in through notifyFilteredChange, which records them on the entry and
 * forwards them to ChangesPublisher; getFolderChanges hands them back to callers. Most map access
 * runs under one ReentrantLock, and once start is called an activity purges expired entries every
 * ten minutes.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.switches.Service;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.Account;
import org.openzal.zal.Listener;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.MailboxSessionProxy;
import org.openzal.zal.lib.Clock;

@Singleton
public class ChangesCollectorImpl implements ChangesCollector
{
  /**
   * Value in milliseconds: 10 * 60 * 1000 = 600000.
   */
  private static final long TEN_MINUTES = 10 * 60 * 1000;

  private final MailboxManager                   mMailboxManager;
  private final Map<ObserverKey, TrackChangesInfo> mChanges;
  /**
   * Filled by addMailboxListener so that stop can unregister each listener it added.
   */
  private final Map<Mailbox, Listener>           mMailboxes;
  private final Clock mClock;
  private final Lock                             mLock;

  private final ChangesPublisher                 mChangesPublisher;
  private final ChangesListenerFactory           mChangesListenerFactory;
  private final TrackRemoteFolders               mTrackRemoteFolders;
  private final ActivityManager                  mActivityManager;

  @Inject
  public ChangesCollectorImpl(
          MailboxManager mailboxManager,
          ChangesPublisher changesPublisher,
          ChangesListenerFactory changesListenerFactory,
          Clock clock,
          TrackRemoteFolders trackRemoteFolders,
          ActivityManager activityManager)
  {
    mChangesPublisher = changesPublisher;
    mChangesListenerFactory = changesListenerFactory;
    mTrackRemoteFolders = trackRemoteFolders;
    mActivityManager = activityManager;
    mChanges = new HashMap<>();
    mMailboxes = new HashMap<>();
    mMailboxManager = mailboxManager;
    mClock = clock;
    mLock = new ReentrantLock();
  }

  @Override
  public void lock()
  {
    mLock.lock();
  }

  @Override
  public void unlock()
  {
    mLock.unlock();
  }

  @Override
  public void start() throws Service.ServiceStartException
  {
    // The initial delay and the period are both ten minutes, so the first purge runs ten minutes
    // after start.
    mActivityManager.scheduleActivityAtFixedRate(
            new Runnable()
            {
              public void run()
              {
                checkExpiredTrackers();
              }
            },
            TEN_MINUTES,
            TEN_MINUTES
    );
  }

  @Override
  public void stop()
  {
    lock();
    try
    {
      // Unregisters the listeners but leaves the mMailboxes entries in place.
      for (Mailbox mailbox : mMailboxes.keySet())
      {
        mailbox.unregisterListener(mMailboxes.get(mailbox));
      }
    }
    finally
    {
      unlock();
    }
  }

  @Override
  public List<ItemId> getFolderChanges(ObserverKey key)
  {
    List<ItemId> changed = new ArrayList<>();
    lock();
    try
    {
      if( mChanges.containsKey(key) )
      {
        TrackChangesInfo foldersInfo = mChanges.get(key);
        // Returns the entry's changed folders and passes that same list to removeRemoteFolders. An
        // unknown key yields a new empty list.
        changed = foldersInfo.getFolderChanged();
        foldersInfo.removeRemoteFolders(changed);
      }
    }
    finally
    {
      unlock();
    }
    return changed;
  }

  public void clearPendingChanges(ObserverKey observerKey, ItemId itemId)
  {
    lock();
    try
    {
      if( mChanges.containsKey(observerKey) )
      {
        TrackChangesInfo foldersInfo = mChanges.get(observerKey);
        foldersInfo.clearChanges(itemId);
      }
    }
    finally
    {
      unlock();
    }
  }


  @Override
  public boolean untrack(ObserverKey key)
  {
    lock();
    try
    {
      // Returns true only when an entry for the key existed and was removed.
      return mChanges.remove(key) != null;
    }
    finally
    {
      unlock();
    }
  }

  @Override
  public Map<ObserverKey, TrackChangesInfo> getObserverForAccount(String accountId)
  {
    // Builds a new map, but its values are the same TrackChangesInfo objects held in mChanges, so
    // callers read them after the lock has been released.
    Map<ObserverKey, TrackChangesInfo> ret = new HashMap<>();
    lock();
    try
    {
      for( Map.Entry<ObserverKey, TrackChangesInfo> entry : mChanges.entrySet() )
      {
        if( entry.getKey().getAccountId().equals(accountId) )
        {
          ret.put(entry.getKey(), entry.getValue());
        }
      }
    }
    finally
    {
      unlock();
    }
    return ret;
  }

  @Override
  public List<ItemId> getFolderInfoForObserver(ObserverKey key)
  {
    if( mChanges.containsKey(key) )
    {
      return mChanges.get(key).getFoldersToTrack();
    }
    // An unknown key gives an immutable empty list.
    return Collections.emptyList();
  }

  @Override
  public void notifyFilteredChange(Map<ObserverKey, List<ItemId>> observerNotificationMap)
  {
    for( Map.Entry<ObserverKey, List<ItemId>> entry : observerNotificationMap.entrySet() )
    {
      ObserverKey observerKey = entry.getKey();
      // The lock is taken and released separately for each entry, so the publisher is called
      // without holding mLock.
      lock();
      try
      {
        TrackChangesInfo trackChangesInfo = mChanges.get(observerKey);
        if( trackChangesInfo != null )
        {
          trackChangesInfo.addChangedFolders(entry.getValue());
        }
      }
      finally
      {
        unlock();
      }
      // The entry is looked up again because untrack or checkExpiredTrackers may have removed it
      // while the lock was free. When the publisher returns true, the same folders are passed to
      // removeRemoteFolders.
      if( mChangesPublisher.notifyChange(observerKey, entry.getValue()) )
      {
        lock();
        try
        {
          TrackChangesInfo trackChangesInfo = mChanges.get(observerKey);
          if( trackChangesInfo != null )
          {
            trackChangesInfo.removeRemoteFolders(entry.getValue());
          }
        }
        finally
        {
          unlock();
        }
      }
    }
  }

  @Override
  public void keepTrack(
      final Account account,
      DeviceId deviceId,
      TrackCallbackHandler callback,
      List<ItemId> foldersToTrack,
      long timeoutSeconds,
      Context context
    ) throws Exception
  {
    // One entry exists per account and device pair, so a repeated call from the same device
    // refreshes that entry instead of adding a second one.
    final ObserverKey key = new ObserverKey(account.getId(), deviceId);
    boolean isFoldersChanged = false;
    boolean observerExists = false;
    lock();
    try
    {
      observerExists = mChanges.containsKey(key);
      if( observerExists )
      {
        TrackChangesInfo changesInfo = mChanges.get(key);
        // The expiry is in epoch milliseconds. For example, timeoutSeconds 300 gives now plus
        // 300000.
        changesInfo.setExpiringDate(mClock.now() + timeoutSeconds * 1000L);
        // isFoldersChanged must run before setFoldersToTrack replaces the list, because it
        // compares the request against the previously tracked folders.
        isFoldersChanged = changesInfo.isFoldersChanged(foldersToTrack);
        changesInfo.setFoldersToTrack(foldersToTrack);
      }
      else
      {
        TrackChangesInfo changesInfo = new TrackChangesInfo(mClock.now() + timeoutSeconds * 1000L, foldersToTrack, context);
        mChanges.put(key, changesInfo);
      }
    }
    finally
    {
      unlock();
    }

    // Only keepTrack registers with TrackRemoteFolders; keepTrackFromRemote skips this call and is
    // otherwise identical.
    mTrackRemoteFolders.track(account, deviceId, foldersToTrack, timeoutSeconds, context);

    addMailboxListener(account);
    // The receiver is bound to this key and routes reported ids through notifyFilteredChange as a
    // single-entry map.
    final ChangesCollectorOnFirstReceiver onFirstChangesReceived = new ChangesCollectorOnFirstReceiver()
    {
      @Override
      public void notifyFilteredChanges(final List<ItemId> itemIds)
      {
        notifyFilteredChange(Collections.singletonMap(key, itemIds));
      }
    };
    // onFirstRegistration is called for a new entry or for an existing one whose folder set
    // changed. An existing entry with the same folders gets onAlreadyRegistered.
    if (!observerExists)
    {
      callback.onFirstRegistration(onFirstChangesReceived);
    }
    else
    {
      if( isFoldersChanged )
      {
        callback.onFirstRegistration(onFirstChangesReceived);
      }
      else
      {
        callback.onAlreadyRegistered();
      }
    }
  }

  @Override
  public void keepTrackFromRemote(
          final Account account,
          DeviceId deviceId,
          TrackCallbackHandler callback,
          List<ItemId> foldersToTrack,
          long timeoutSeconds,
          Context context
  ) throws Exception
  {
    final ObserverKey key = new ObserverKey(account.getId(), deviceId);
    boolean isFoldersChanged = false;
    boolean observerExists = false;
    lock();
    try
    {
      observerExists = mChanges.containsKey(key);
      if( observerExists )
      {
        TrackChangesInfo changesInfo = mChanges.get(key);
        changesInfo.setExpiringDate(mClock.now() + timeoutSeconds * 1000L);
        isFoldersChanged = changesInfo.isFoldersChanged(foldersToTrack);
        changesInfo.setFoldersToTrack(foldersToTrack);
      }
      else
      {
        TrackChangesInfo changesInfo = new TrackChangesInfo(mClock.now() + timeoutSeconds * 1000L, foldersToTrack, context);
        mChanges.put(key, changesInfo);
      }
    }
    finally
    {
      unlock();
    }

    // Same flow as keepTrack, except that TrackRemoteFolders.track is not called.
    addMailboxListener(account);
    final ChangesCollectorOnFirstReceiver onFirstChangesReceived = new ChangesCollectorOnFirstReceiver()
    {
      @Override
      public void notifyFilteredChanges(final List<ItemId> itemIds)
      {
        notifyFilteredChange(Collections.singletonMap(key, itemIds));
      }
    };
    if (!observerExists)
    {
      callback.onFirstRegistration(onFirstChangesReceived);
    }
    else
    {
      if( isFoldersChanged )
      {
        callback.onFirstRegistration(onFirstChangesReceived);
      }
      else
      {
        callback.onAlreadyRegistered();
      }
    }

  }


  /**
   * Registers at most one "zxmobile" listener per mailbox. The new listener gets a
   * MailboxSessionProxy that carries the mailbox id, that name, the account id and the listener,
   * and is then recorded in mMailboxes.
   */
  private void addMailboxListener(final Account account)
  {
    Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);
    if( !mailbox.hasListener("zxmobile") )
    {
      Listener listener = mChangesListenerFactory.create();
      MailboxSessionProxy context = new MailboxSessionProxy(
          mailbox.getId(),
          "zxmobile",
          account.getId(),
          listener
     );
      // The store context is set before registerListener, so the listener already holds its
      // session proxy when it is registered.
      listener.setStoreContext(context);
      mailbox.registerListener(listener);
      lock();
      try
      {
        mMailboxes.put(mailbox, listener);
      }
      finally
      {
        unlock();
      }
    }
  }

  /**
   * Expired keys are collected first and removed in a second loop, because removing from a HashMap
   * while iterating its entrySet would throw ConcurrentModificationException.
   */
  private void checkExpiredTrackers()
  {
    lock();
    try
    {
      final List<ObserverKey> expireds = new ArrayList<>();

      for( Map.Entry<ObserverKey, TrackChangesInfo> entry : mChanges.entrySet() )
      {
        if( entry.getValue().isExpired(mClock) )
        {
          expireds.add(entry.getKey());
        }
      }

      for( ObserverKey key : expireds )
      {
        mChanges.remove(key);
      }
    }
    finally
    {
      unlock();
    }
  }

}
