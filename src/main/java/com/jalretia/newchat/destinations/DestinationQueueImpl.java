/*
 * An unbounded queue of events for one host, drained by the EventSender that the factory builds
 * for this queue. addEvent appends without blocking, and getQueuedEvent blocks until an event is
 * there. start and stop only pass through to the sender; the constructor starts nothing.
 */
package com.jalretia.newchat.destinations;

import com.jalretia.newchat.DestinationQueue;
import com.jalretia.newchat.EventSender;
import com.jalretia.newchat.QueuedEvent;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.Event;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The events waiting to be sent to one other server, and the sender that sends them.
 */
public class DestinationQueueImpl implements DestinationQueue
{
  private final String                          mHost;
  private final LinkedBlockingQueue<QueuedEvent> mQueue;
  private final EventSender                     mEventSender;

  public DestinationQueueImpl(String host, EventSenderFactory eventSenderFactory)
  {
    mHost = host;
    mQueue = new LinkedBlockingQueue<QueuedEvent>();
    // The sender receives this before the constructor ends, which is why mHost and mQueue are
    // assigned first.
    mEventSender = eventSenderFactory.createEventSender(this);
  }

  @Override
  public void stop() throws InterruptedException
  {
    mEventSender.stop();
  }

  @Override
  public void start()
  {
    mEventSender.start();
  }

  @Override
  public void addEvent(Event event, SpecificAddress address)
  {
    addEvent(new QueuedEvent(event, address));
  }

  @Override
  public void addEvent(QueuedEvent queuedEvent)
  {
    mQueue.add(queuedEvent);
  }

  @Override
  public QueuedEvent getQueuedEvent() throws InterruptedException
  {
    // Waits until an event is queued; an interrupt ends the wait with InterruptedException.
    return mQueue.take();
  }

  @Override
  public String getHost()
  {
    return mHost;
  }

  @Override
  public int getQueueSize()
  {
    // A momentary count, since events can be added or taken at the same time.
    return mQueue.size();
  }
}
