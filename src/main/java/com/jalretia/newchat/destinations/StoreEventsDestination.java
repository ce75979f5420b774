/*
 * Provider and destination for addresses that resolve to an account hosted on the local server. It
 * is plugged into the EventRouter at HIGHEST_PRIORITY between start and stop. For an address it
 * can handle, it returns itself as the only destination. Delivery has the event build an
 * interceptor from the store interceptor factory and runs it against the event manager.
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
import com.jalretia.newchat.events.EventInterceptorFactory;
import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.events.EventRouter;
import com.jalretia.newchat.interceptors.EventInterceptor;
import com.jalretia.newchat.interceptors.StoreEventInterceptorFactory;

import java.util.Arrays;
import java.util.Collection;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

@Singleton
public class StoreEventsDestination
  implements EventDestination, EventDestinationProvider, Service
{
  private final Provisioning              mProvisioning;
  private final EventInterceptorFactory   mEventInterceptorFactory;
  private final EventRouter               mEventRouter;
  private final EventManager              mEventManager;
  private final Priority                  mPriority;

  @Inject
  public StoreEventsDestination(
    Provisioning provisioning,
    StoreEventInterceptorFactory storeEventInterceptorFactory,
    EventRouter eventRouter,
    EventManager eventManager)
  {
    mPriority = Priority.HIGHEST_PRIORITY;
    mProvisioning = provisioning;
    // Stored as the base EventInterceptorFactory type that Event.createInterceptor accepts. The
    // store-specific subclass passed in is the object whose create overloads actually run.
    mEventInterceptorFactory = storeEventInterceptorFactory;
    mEventRouter = eventRouter;
    mEventManager = eventManager;
  }

  @Override
  public void deliverEvent(Event event, SpecificAddress address)
  {
    // Interceptor creation sits outside the try, so an exception from createInterceptor reaches
    // the caller. Only failures inside intercept are logged as errors and dropped, and only
    // Exceptions, not Errors.
    EventInterceptor eventInterceptor = event.createInterceptor(mEventInterceptorFactory);
    try
    {
      eventInterceptor.intercept(mEventManager, address);
    }
    catch (Exception e)
    {
      ZELog.chat.err("Error: " + Utils.exceptionToString(e));
    }
  }

  @Override
  public boolean canHandle(SpecificAddress address)
  {
    try
    {
      // The address's string form is used as the account name. A name with no account yields null
      // and therefore false. An existing account counts only if onLocalServer confirms it is
      // hosted locally.
      Account account = mProvisioning.getAccountByName(address.toString() );
      if ( null == account )
      {
        return false;
      }
      return mProvisioning.onLocalServer(account);
    }
    catch (Exception e)
    {
      return false;
    }
  }

  @Override
  public Collection<? extends EventDestination> getDestinations(SpecificAddress address)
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
