/*
 * Registers itself with the EventRouter as a destination provider that accepts every address and
 * returns itself as the only destination. On delivery, the event builds its own interceptor from
 * the log interceptor factory, which is double dispatch on the event's concrete type. That
 * interceptor then runs against the event manager for the target. start must be called to plug it
 * into the router, and stop unplugs it. Any Throwable raised during delivery is logged and
 * swallowed.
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
import com.jalretia.newchat.interceptors.LogEventInterceptorFactory;

import java.util.Arrays;
import java.util.Collection;

import org.openzal.zal.Utils;

@Singleton
public class JingleLogEventDestination implements EventDestination, EventDestinationProvider, Service
{
  private final EventRouter mEventRouter;
  private final EventManager mEventManager;
  private final LogEventInterceptorFactory mLogEventInterceptorFactory;
  private final Priority mPriority;

  @Inject
  public JingleLogEventDestination(
    EventRouter eventRouter,
    EventManager eventManager,
    LogEventInterceptorFactory logEventInterceptorFactory
  )
  {
    // Fixed priority value of 4, reported to the router through getPriority.
    mPriority = new Priority(4);
    mEventRouter = eventRouter;
    mEventManager = eventManager;
    mLogEventInterceptorFactory = logEventInterceptorFactory;
  }

  @Override
  public void deliverEvent(Event event, SpecificAddress target)
  {
    try
    {
      EventInterceptor eventInterceptor = event.createInterceptor(mLogEventInterceptorFactory);
      eventInterceptor.intercept(mEventManager, target);
    }
    catch (Throwable e)
    {
      ZELog.chat.warn("unable to relay message: " + Utils.exceptionToString(e));
      ZELog.chat.debug("event: " + event.getClass().getName());
    }
  }

  @Override
  public boolean canHandle(SpecificAddress target)
  {
    // Accepts every address unconditionally, so this provider is always eligible.
    return true;
  }

  @Override
  public Collection<? extends EventDestination> getDestinations(
    SpecificAddress target
  )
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
