/*
 * Pairs an event with one target address and counts delivery attempts.
 */
package com.jalretia.newchat;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.Event;

/**
 * An event waiting in a destination queue for one target address.
 */
public class QueuedEvent
{
  private final Event           mEvent;
  private final SpecificAddress mAddress;
  private int                   mAttempts;

  public QueuedEvent(Event event, SpecificAddress address)
  {
    mEvent = event;
    mAddress = address;
    mAttempts = 0;
  }

  public Event getEvent()
  {
    return mEvent;
  }

  public SpecificAddress getAddress()
  {
    return mAddress;
  }

  /**
   * Pre-increment: the first call returns 1, so the result counts the current attempt.
   */
  public int incrementAttempts()
  {
    return ++mAttempts;
  }
}
