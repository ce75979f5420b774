/*
 * A FIFO of pending events with observers. All access to the list happens under the queue's
 * monitor. The mutating methods and flush copy the listener list while holding the lock and call
 * the listeners only after releasing it. Listeners therefore run without the monitor held, and
 * attaching or detaching during a callback does not change the copy being iterated for the current
 * change.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.listener.EventQueueListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Events waiting for a session (or for a user). Listeners hear of every change.
 */
public class EventQueue
{
  /**
   * A LinkedList gives a cheap poll from the head for pool, and it keeps insertion order for
   * getEvents.
   */
  private final LinkedList<Event>        mEvents    = new LinkedList<Event>();
  private final List<EventQueueListener> mListeners = new ArrayList<EventQueueListener>();

  /**
   * Unlike the other callbacks, onAttached runs while the lock is held, so nothing can be queued
   * between adding the listener and telling it.
   */
  public synchronized void attachListener(EventQueueListener listener)
  {
    mListeners.add(listener);
    listener.onAttached(this);
  }

  public synchronized void detachListener(EventQueueListener listener)
  {
    // onDetached fires only if the listener was actually attached, so a second detach call is a
    // no-op.
    if (mListeners.remove(listener))
    {
      listener.onDetached(this);
    }
  }

  public void queueEvent(Event event)
  {
    List<EventQueueListener> listeners;
    synchronized (this)
    {
      mEvents.add(event);
      listeners = new ArrayList<EventQueueListener>(mListeners);
    }
    // Every listener receives the event-specific callback before any listener receives the plain
    // one.
    for (EventQueueListener listener : listeners)
    {
      listener.onEventQueued(this, event);
    }
    for (EventQueueListener listener : listeners)
    {
      listener.onEventQueued(this);
    }
  }

  /**
   * Takes the oldest event, null when empty.
   */
  public Event pool()
  {
    Event event;
    List<EventQueueListener> listeners;
    synchronized (this)
    {
      // poll returns null on an empty list, and in that case no listener is notified.
      event = mEvents.poll();
      listeners = new ArrayList<EventQueueListener>(mListeners);
    }
    if (event != null)
    {
      for (EventQueueListener listener : listeners)
      {
        listener.onEventPopped(this, event);
      }
    }
    return event;
  }

  public boolean removeEvent(EventId eventId)
  {
    Event removed = null;
    List<EventQueueListener> listeners;
    synchronized (this)
    {
      Iterator<Event> iterator = mEvents.iterator();
      while (iterator.hasNext())
      {
        Event event = iterator.next();
        // Only the first event whose id matches is removed. A second queued event with the same id
        // stays in the queue.
        if (event.getId().equals(eventId))
        {
          iterator.remove();
          removed = event;
          break;
        }
      }
      listeners = new ArrayList<EventQueueListener>(mListeners);
    }
    if (removed != null)
    {
      for (EventQueueListener listener : listeners)
      {
        listener.onEventRemoved(this, removed);
      }
    }
    return removed != null;
  }

  public synchronized List<Event> getEvents()
  {
    return new ArrayList<Event>(mEvents);
  }

  public synchronized int size()
  {
    return mEvents.size();
  }

  /**
   * flush removes nothing from the queue. It only calls onQueueFlushed on a snapshot of the
   * listeners.
   */
  public void flush()
  {
    List<EventQueueListener> listeners;
    synchronized (this)
    {
      listeners = new ArrayList<EventQueueListener>(mListeners);
    }
    for (EventQueueListener listener : listeners)
    {
      listener.onQueueFlushed(this);
    }
  }
}
