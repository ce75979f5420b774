/*
 * At priority 8, handles targets whose accounts are on this server. Each event first goes through
 * the user event interceptor for the target without session. Only after that is it queued on each
 * of the target's sessions that does not filter it out. start and stop plug the destination into
 * and out of the EventRouter.
 */
package com.jalretia.newchat.destinations;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.newchat.Priority;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventDestination;
import com.jalretia.newchat.events.EventDestinationProvider;
import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.events.EventRouter;
import com.jalretia.newchat.interceptors.EventInterceptor;
import com.jalretia.newchat.interceptors.UserEventInterceptorFactory;
import com.jalretia.newchat.session.Session;
import com.jalretia.newchat.session.SessionManager;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

import java.util.Arrays;
import java.util.Collection;

/**
 * Delivers events to the users of this server: the user's side of the event is applied (buddy
 * changes, status answers), then the event is queued on each of the user's sessions it is for.
 */
@Singleton
public class UserEventsDestination implements EventDestination, EventDestinationProvider, Service
{
  private final Provisioning                mProvisioning;
  private final UserEventInterceptorFactory mUserEventInterceptorFactory;
  private final EventRouter                 mEventRouter;
  private final EventManager                mEventManager;
  private final SessionManager              mSessionManager;
  private final Priority                    mPriority;

  @Inject
  public UserEventsDestination(
    Provisioning provisioning,
    UserEventInterceptorFactory userEventInterceptorFactory,
    EventRouter eventRouter,
    EventManager eventManager,
    SessionManager sessionManager
  )
  {
    mProvisioning = provisioning;
    mUserEventInterceptorFactory = userEventInterceptorFactory;
    mEventRouter = eventRouter;
    mEventManager = eventManager;
    mSessionManager = sessionManager;
    mPriority = new Priority(8);
  }

  @Override
  public void deliverEvent(Event event, SpecificAddress target)
  {
    try
    {
      // The event builds its own interceptor, so the factory method for the event's runtime class
      // runs.
      EventInterceptor interceptor = event.createInterceptor(mUserEventInterceptorFactory);
      interceptor.intercept(mEventManager, target.withoutSession());
    }
    catch (Exception e)
    {
      // If the user's side fails, the error is logged and no session receives the event.
      ZELog.chat.err("Error: " + Utils.exceptionToString(e));
      return;
    }
    // Sessions are looked up with the full target after the interceptor has run, and each session
    // decides through isFiltered whether it takes the event.
    for (Session session : mSessionManager.getUserSessions(target))
    {
      if (!session.isFiltered(event, target))
      {
        session.getEventQueue().queueEvent(event);
      }
    }
  }

  @Override
  public boolean canHandle(SpecificAddress target)
  {
    try
    {
      Account account = mProvisioning.getAccountByName(target.toString());
      // The opposite test to LocalServerDestination, so a known account is handled by exactly one
      // of the two. A lookup that throws counts as not handled.
      return account != null && mProvisioning.onLocalServer(account);
    }
    catch (Exception e)
    {
      return false;
    }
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

  @Override
  public void start() throws ServiceStartException
  {
    mEventRouter.plugDestinationProvider(this);
  }

  @Override
  public void stop()
  {
    mEventRouter.unplugDestinationProvider(this);
  }
}
