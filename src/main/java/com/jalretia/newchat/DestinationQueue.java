/*
 * Contract for a queue of events bound to one host that can be started and stopped, is filled with
 * events paired to addresses, and is drained one queued event at a time.
 */
package com.jalretia.newchat;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.Event;

public interface DestinationQueue {
  void stop() throws InterruptedException;

  void start();

  void addEvent(Event event, SpecificAddress address);

  void addEvent(QueuedEvent queuedEvent);

  QueuedEvent getQueuedEvent() throws InterruptedException;

  String getHost();

  int getQueueSize();
}
