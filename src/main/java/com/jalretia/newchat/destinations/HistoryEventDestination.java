/*
 * An event destination at priority 2 that accepts every target and runs each event through the
 * user history interceptor. ImHistoryQueueHandler then writes out the collected history. start
 * plugs the destination into the EventRouter and, once for the object's life, schedules a task
 * that writes every minute while started. stop unplugs it and writes once more straight away.
 * mStarted is volatile because the scheduled task reads it on another thread.
 */
package com.jalretia.newchat.destinations;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.newchat.Priority;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventDestination;
import com.jalretia.newchat.events.EventDestinationProvider;
import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.events.EventRouter;
import com.jalretia.newchat.history.ImHistoryQueue;
import com.jalretia.newchat.history.ImHistoryQueueHandler;
import com.jalretia.newchat.history.ImHistoryQueueHandlerFactory;
import com.jalretia.newchat.interceptors.UserHistoryInterceptorFactory;
import org.openzal.zal.Utils;

import java.util.Arrays;
import java.util.Collection;

/**
 * Puts the messages users send and receive into their history; the history is written to the
 * mailboxes every minute and when the service stops.
 */
@Singleton
public class HistoryEventDestination implements EventDestination, EventDestinationProvider, Service
{
  /**
   * 60,000 ms: the first write runs one minute after the first start, then every minute after
   * that.
   */
  private static final long sWriteEveryMs = 60L * 1000L;

  private final EventRouter                   mEventRouter;
  private final EventManager                  mEventManager;
  private final UserHistoryInterceptorFactory mUserHistoryInterceptorFactory;
  private final ImHistoryQueueHandler         mHandler;
  private final ActivityManager               mActivityManager;
  private final Priority                      mPriority;
  private volatile boolean                    mStarted;
  /**
   * Guarded by the object's lock. It stays true after stop, so a restart reuses the running
   * schedule instead of adding a second one.
   */
  private          boolean                    mScheduled;

  @Inject
  public HistoryEventDestination(
    EventRouter eventRouter,
    EventManager eventManager,
    UserHistoryInterceptorFactory userHistoryInterceptorFactory,
    ImHistoryQueue imHistoryQueue,
    ImHistoryQueueHandlerFactory imHistoryQueueHandlerFactory,
    ActivityManager activityManager
  )
  {
    mEventRouter = eventRouter;
    mEventManager = eventManager;
    mUserHistoryInterceptorFactory = userHistoryInterceptorFactory;
    mHandler = imHistoryQueueHandlerFactory.create(imHistoryQueue);
    mActivityManager = activityManager;
    mPriority = new Priority(2);
    mStarted = false;
    mScheduled = false;
  }

  @Override
  public void deliverEvent(Event event, SpecificAddress target)
  {
    try
    {
      // History is kept under the target without session, so all sessions of a user feed one
      // history.
      event.createInterceptor(mUserHistoryInterceptorFactory).intercept(mEventManager, target.withoutSession());
    }
    catch (Exception e)
    {
      // A failure only logs a warning; the event is not retried for history.
      ZELog.chat.warn("unable to keep history: " + Utils.exceptionToString(e));
    }
  }

  @Override
  public boolean canHandle(SpecificAddress target)
  {
    // Every target is accepted, so every routed event reaches the history.
    return true;
  }

  @Override
  public Collection<? extends EventDestination> getDestinations(SpecificAddress target)
  {
    return Arrays.asList(this);
  }

  @Override
  public Priority getPriority()
  {
    return mPriority;
  }

  public void writeHistory()
  {
    mHandler.run();
  }

  @Override
  public synchronized void start() throws ServiceStartException
  {
    mStarted = true;
    mEventRouter.plugDestinationProvider(this);
    if (!mScheduled)
    {
      mScheduled = true;
      mActivityManager.scheduleActivityAtFixedRate(new Runnable()
      {
        @Override
        public void run()
        {
          // After stop the task still fires but does nothing until start sets mStarted again.
          if (mStarted)
          {
            writeHistory();
          }
        }
      }, sWriteEveryMs, sWriteEveryMs);
    }
  }

  @Override
  public synchronized void stop()
  {
    mStarted = false;
    mEventRouter.unplugDestinationProvider(this);
    // Writes what was collected since the last scheduled run, on the caller's thread and under the
    // object's lock.
    writeHistory();
  }
}
