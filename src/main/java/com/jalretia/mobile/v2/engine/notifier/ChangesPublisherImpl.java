/*
 * Keeps at most one pending changes observer per account-and-device key and gives each stored
 * observer at most one outcome: changes, timeout or abort. register first aborts any observer
 * already stored under the key, then offers the observer the changes already collected for its
 * collections. Only when none remain is the observer stored, together with a timer that calls
 * timeout after the given seconds. notifyChange, timeout and abort each remove the entry from the
 * synchronized map, so whichever runs first gets the observer and the others find nothing. start
 * and stop do nothing.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ActivityTimer;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.mobile.v2.engine.ItemId;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.openzal.zal.lib.Clock;

@Singleton
public class ChangesPublisherImpl
  implements ChangesPublisher
{
  private final ChangesCollector        mChangesCollector;
  /**
   * Wrapped with Collections.synchronizedMap so that each single get, put, remove and containsKey
   * call is atomic across the timer thread and request threads.
   */
  private final Map<ObserverKey, ObserverInfo> mObserverMap;
  private final Clock                   mClock;
  private final ActivityManager         mActivityManager;
  private final ObserverInfoFactory     mObserverInfoFactory;

  @Inject
  public ChangesPublisherImpl(
      ChangesCollector changesCollector,
      Clock clock,
      ActivityManager activityManager,
      ObserverInfoFactory observerInfoFactory)
  {
    mChangesCollector = changesCollector;
    mClock = clock;
    mActivityManager = activityManager;
    mObserverInfoFactory = observerInfoFactory;
    mObserverMap = Collections.synchronizedMap( new HashMap<ObserverKey, ObserverInfo>() );
  }

  @Override
  public void start() throws Service.ServiceStartException
  {
  }

  @Override
  public void stop()
  {
  }

  @Override
  public void register( final ObserverKey key, ChangesObserver changesObserver, long timeoutSeconds ) throws Exception
  {
    // A second registration for the same key aborts the older observer, so its waiting request
    // gets onAbort before the new observer is set up.
    checkIfAlreadyRegistered(key);

    boolean stopRegistration = false;
    try {
      List<ItemId> changes = mChangesCollector.getFolderChanges( key );
      ListIterator<ItemId> changesIterator = changes.listIterator();
      while ( changesIterator.hasNext() )
      {
        ItemId collection = changesIterator.next();
        if (!changesObserver.hasCollection( collection ) )
        {
          // Changes for collections this observer does not watch are dropped from the list and
          // also cleared from the collector's pending changes for this key.
          changesIterator.remove();
          mChangesCollector.clearPendingChanges( key, collection );
        }
      }

      if ( !changes.isEmpty() )
      {
        // Pending changes answer the request at once, so no timer or map entry is created for it.
        stopRegistration = true;
        changesObserver.onPreviousChanges( changes );
      }
      else
      {
        changesObserver.onPostRegistration();
      }
    }
    finally
    {
      // The finally block also runs when getFolderChanges or an observer callback throws; because
      // the flag is still false in that case, the observer is registered anyway.
      if ( !stopRegistration )
      {
        // Seconds become milliseconds for the due date: a timeout of 60 fires at now plus 60000
        // ms, and the timer then calls timeout with this key.
        ActivityTimer task = mActivityManager.scheduleActivity( new Runnable()
        {
          @Override
          public void run()
          {
            timeout( key );
          }
        }, new Date( mClock.now() + (timeoutSeconds*1000) ) );
        mObserverMap.put( key, mObserverInfoFactory.create( new SafeChangesObserver(this, changesObserver, key ),  task ) );
      }
    }
  }

  private void checkIfAlreadyRegistered( ObserverKey key )
  {
    ObserverInfo observerInfo = mObserverMap.get( key );
    if ( observerInfo != null )
    {
      ZELog.mobile.debug( "Double ping for detected. Aborting the oldest one." );
      abort(key);
    }
  }

  @Override
  public void timeout( ObserverKey key )
  {
    ObserverInfo info = mObserverMap.remove( key );
    if ( info != null )
    {
      info.getChangesObserver().onTimeout();
    }
  }

  @Override
  public boolean notifyChange( ObserverKey observerKey, List<ItemId> folderChanges )
  {
    ObserverInfo observerInfo = mObserverMap.remove( observerKey );
    if ( observerInfo != null )
    {
      // onChange runs only when cancelling the timer returns true, but true is returned whenever
      // an entry was removed, even if onChange was skipped.
      if ( observerInfo.cancel() )
      {
        observerInfo.getChangesObserver().onChange( folderChanges );
      }
      return true;
    }
    return false;
  }

  @Override
  @VisibleForTesting
  public boolean isRegistered( ObserverKey key )
  {
    return mObserverMap.containsKey( key );
  }

  @Override
  public void unregister( ObserverKey key )
  {
    mObserverMap.remove( key );
  }

  @Override
  public boolean abort( ObserverKey key )
  {
    ObserverInfo info = mObserverMap.remove( key );
    if ( info != null )
    {
      if ( info.cancel() )
      {
        info.getChangesObserver().onAbort();
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean abort( ObserverKey key, List<ItemId> collectionList )
  {
    // This uses get, not remove, so the entry stays in place unless one of the listed collections
    // belongs to this observer.
    ObserverInfo info = mObserverMap.get( key );
    if ( info == null )
    {
      return false;
    }

    boolean abort = false;
    for (ItemId collectionId : collectionList )
    {
      if ( info.getChangesObserver().hasCollection( collectionId ) )
      {
        // If abort finds the entry already gone, the loop keeps checking the remaining
        // collections; an empty list returns false.
        if (abort( key )) {
          abort = true;
          break;
        }
      }
    }
    return abort;
  }
}
