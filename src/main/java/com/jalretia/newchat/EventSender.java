/*
 * Contract for a runnable worker that sends queued events and tries delivery to a host, with
 * separate callbacks for saving an event to disk and for success.
 */
package com.jalretia.newchat;

import com.jalretia.lib.Error.ZxError;

public interface EventSender extends Runnable {
  void sendEvent(QueuedEvent queuedEvent);

  void tryDelivery(String host) throws ZxError;

  void saveOnDisk(QueuedEvent queuedEvent);

  void success(QueuedEvent queuedEvent);

  void start();

  void stop() throws InterruptedException;
}
