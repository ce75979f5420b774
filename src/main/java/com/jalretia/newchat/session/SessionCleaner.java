/*
 * Runs a periodic sweep that closes idle web-client sessions. start schedules, once per instance,
 * a task every 60 seconds that calls clean with the current time while the service is started.
 * stop only clears the flag, so the scheduled task keeps firing but does nothing until start sets
 * the flag again. clean collects one CloseSession per idle SoapSession and hands them all to the
 * event manager in one batch.
 */
package com.jalretia.newchat.session;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.switches.Service;
import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.operations.ChatOperation;
import com.jalretia.newchat.operations.CloseSession;
import com.jalretia.newchat.soap.SoapSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Closes the web-client sessions whose client stopped asking for events (idle for five minutes).
 */
@Singleton
public class SessionCleaner implements Service
{
  /**
   * 60 * 1000 = 60000 ms, used both as the first delay and as the rate of the sweep.
   */
  private static final long sCheckEveryMs = 60L * 1000L;
  /**
   * 5 * 60 * 1000 = 300000 ms; a session is idle once more than this has passed since its last
   * activity.
   */
  private static final long sMaxIdleMs    = 5L * 60L * 1000L;

  private final SessionManager  mSessionManager;
  private final EventManager    mEventManager;
  private final ActivityManager mActivityManager;
  /**
   * Read by the scheduled task on another thread without the lock, hence volatile.
   */
  private volatile boolean      mStarted;
  /**
   * Guarded by the synchronized start, so a start after stop reuses the existing schedule instead
   * of adding a second one.
   */
  private          boolean      mScheduled;

  @Inject
  public SessionCleaner(SessionManager sessionManager, EventManager eventManager, ActivityManager activityManager)
  {
    mSessionManager = sessionManager;
    mEventManager = eventManager;
    mActivityManager = activityManager;
  }

  /**
   * now is a parameter, so callers choose the clock. Example: last activity 1000 and now 301001
   * give 300001 > 300000, so the session is closed; with now 301000 the gap equals the limit and
   * the session stays. Sessions other than SoapSession are never closed here.
   */
  public void clean(long now)
  {
    List<ChatOperation> operations = new ArrayList<ChatOperation>();
    for (Session session : mSessionManager.getAllSessions())
    {
      if (session instanceof SoapSession && now - session.getLastActivity() > sMaxIdleMs)
      {
        operations.add(new CloseSession(session.getId()));
      }
    }
    // Called even when nothing is idle, with an empty list.
    mEventManager.execOperations(operations);
  }

  @Override
  public synchronized void start() throws ServiceStartException
  {
    mStarted = true;
    if (!mScheduled)
    {
      mScheduled = true;
      mActivityManager.scheduleActivityAtFixedRate(new Runnable()
      {
        @Override
        public void run()
        {
          if (mStarted)
          {
            clean(System.currentTimeMillis());
          }
        }
      }, sCheckEveryMs, sCheckEveryMs);
    }
  }

  @Override
  public void stop()
  {
    mStarted = false;
  }
}
