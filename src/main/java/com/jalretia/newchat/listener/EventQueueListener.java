/*
 * Callbacks an event queue sends to its observers: attach and detach, each queued, popped or
 * removed event, an event-less queued signal, and flush.
 */
package com.jalretia.newchat.listener;

import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventQueue;

public interface EventQueueListener {
  public void onAttached( EventQueue queue );
  public void onDetached( EventQueue queue );
  public void onEventQueued( EventQueue queue );
  public void onEventQueued( EventQueue queue, Event e );
  public void onEventPopped( EventQueue queue, Event e );
  public void onQueueFlushed( EventQueue queue );
  public void onEventRemoved( EventQueue queue, Event event );
}
