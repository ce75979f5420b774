/*
 * At priority 6, handles targets whose accounts exist but are not on the local server. It keeps
 * one DestinationQueueImpl per mail host, created and started on the first event for that host.
 * deliverEvent and stop share the object's lock, so a host never gets two queues and no queue is
 * added while stop clears the map. stop unplugs the destination, stops every queue and forgets
 * them, so a later delivery starts fresh queues.
 */
package com.jalretia.newchat.destinations;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.Service;
import com.jalretia.newchat.Priority;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventDestination;
import com.jalretia.newchat.events.EventDestinationProvider;
import com.jalretia.newchat.events.EventRouter;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Events for users whose accounts live on another server go into the queue of that server.
 */
@Singleton
public class LocalServerDestination implements EventDestination, EventDestinationProvider, Service
{
  private final Provisioning                      mProvisioning;
  private final EventRouter                       mEventRouter;
  private final EventSenderFactory                mEventSenderFactory;
  private final Map<String, DestinationQueueImpl> mQueues;
  private final Priority                          mPriority;

  @Inject
  public LocalServerDestination(Provisioning provisioning, EventRouter eventRouter, EventSenderFactory eventSenderFactory)
  {
    mProvisioning = provisioning;
    mEventRouter = eventRouter;
    mEventSenderFactory = eventSenderFactory;
    mQueues = new HashMap<String, DestinationQueueImpl>();
    mPriority = new Priority(6);
  }

  @Override
  public synchronized void deliverEvent(Event event, SpecificAddress target)
  {
    // The account is looked up again at delivery. If it is gone by now, the event is dropped
    // without a log.
    Account account = mProvisioning.getAccountByName(target.toString());
    if (account == null)
    {
      return;
    }
    // Queues are keyed by mail host, so users on one server share a queue. For example, two users
    // on host B and one on host C give two queues.
    String host = account.getMailHost();
    DestinationQueueImpl queue = mQueues.get(host);
    if (queue == null)
    {
      queue = new DestinationQueueImpl(host, mEventSenderFactory);
      mQueues.put(host, queue);
      // The queue is started before it receives its first event.
      queue.start();
    }
    queue.addEvent(event, target);
  }

  @Override
  public boolean canHandle(SpecificAddress target)
  {
    try
    {
      Account account = mProvisioning.getAccountByName(target.toString());
      // A lookup that throws counts as not handled instead of propagating to the caller.
      return account != null && !mProvisioning.onLocalServer(account);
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
  public synchronized void stop()
  {
    mEventRouter.unplugDestinationProvider(this);
    for (DestinationQueueImpl queue : mQueues.values())
    {
      try
      {
        queue.stop();
      }
      catch (InterruptedException e)
      {
        // Restores the interrupt flag and goes on to stop the remaining queues.
        Thread.currentThread().interrupt();
      }
    }
    mQueues.clear();
  }
}
