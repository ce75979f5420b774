/*
 * Delivers chat events queued for one host, on a daemon thread of its own. run takes events from
 * the destination queue one at a time and sends each as a JSON request. A failed send puts the
 * event back on the queue until its attempts run out, and it is then dropped with a warning. start
 * and stop control the thread through a volatile flag and an interrupt.
 */
package com.jalretia.newchat;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.newchat.events.EventMessage;

/**
 * Takes the events of one destination queue and sends them to the server of the queue over
 * ZxLink; an event that cannot be sent after its attempts is given up and logged.
 */
public class EventSenderImpl implements EventSender
{
  /**
   * Base number of attempts. The limit used is this plus mSteps.
   */
  private static final int sMaxAttempts = 3;

  private final DestinationQueue mDestinationQueue;
  private final ZEClientHelper   mClientHelper;
  private final int              mSteps;
  private       Thread           mThread;
  private volatile boolean       mRunning;

  public EventSenderImpl(DestinationQueue destinationQueue, ZEClientHelper clientHelper, int steps)
  {
    mDestinationQueue = destinationQueue;
    mClientHelper = clientHelper;
    mSteps = steps;
  }

  @Override
  public void run()
  {
    // The flag is volatile, so a stop call from another thread ends the loop after the current
    // event is handled.
    while (mRunning)
    {
      try
      {
        sendEvent(mDestinationQueue.getQueuedEvent());
      }
      catch (InterruptedException e)
      {
        // An interrupt from stop while waiting for an event ends the thread at once.
        return;
      }
    }
  }

  @Override
  public void sendEvent(QueuedEvent queuedEvent)
  {
    try
    {
      tryDelivery(mDestinationQueue.getHost(), queuedEvent);
      success(queuedEvent);
    }
    catch (ZxError e)
    {
      // The limit is 3 plus mSteps: with mSteps 2, the event is queued again while the value
      // returned by incrementAttempts is below 5.
      if (queuedEvent.incrementAttempts() < sMaxAttempts + mSteps)
      {
        mDestinationQueue.addEvent(queuedEvent);
      }
      else
      {
        saveOnDisk(queuedEvent);
      }
    }
  }

  /**
   * Checks only that a stream to the host can be opened. It sends nothing and closes the stream at
   * once.
   */
  @Override
  public void tryDelivery(String host) throws ZxError
  {
    ZELinkStream stream = mClientHelper.openStreamTo(host);
    stream.close();
  }

  private void tryDelivery(String host, QueuedEvent queuedEvent) throws ZxError
  {
    JSONObject request = new JSONObject();
    request.put("module", "ZxChat");
    request.put("action", "deliverEvent");
    request.put("zxlink", true);
    request.put("target", queuedEvent.getAddress().resourceAddress());
    request.put("sender", queuedEvent.getEvent().getSender().resourceAddress());
    request.put("event", queuedEvent.getEvent().getClass().getSimpleName());
    if (queuedEvent.getEvent() instanceof EventMessage)
    {
      // Only EventMessage events carry a message field. Other events are sent with their class
      // name alone.
      request.put("message", ((EventMessage) queuedEvent.getEvent()).getMessage());
    }
    ZELinkStream stream = mClientHelper.sendRequestTo(request, host);
    stream.close();
  }

  @Override
  public void saveOnDisk(QueuedEvent queuedEvent)
  {
    ZELog.chat.warn("Unable to deliver " + queuedEvent.getEvent() + " to " + mDestinationQueue.getHost() + ", dropped");
  }

  @Override
  public void success(QueuedEvent queuedEvent)
  {
    ZELog.chat.debug("Delivered " + queuedEvent.getEvent() + " to " + mDestinationQueue.getHost());
  }

  @Override
  public synchronized void start()
  {
    mRunning = true;
    mThread = new Thread(this, "ZxChat sender " + mDestinationQueue.getHost());
    // The thread is a daemon thread, so it does not keep the JVM alive.
    mThread.setDaemon(true);
    mThread.start();
  }

  @Override
  public synchronized void stop() throws InterruptedException
  {
    // Clears the flag, then interrupts to wake a thread blocked on the queue, and waits for it to
    // end before dropping the reference.
    mRunning = false;
    if (mThread != null)
    {
      mThread.interrupt();
      mThread.join();
      mThread = null;
    }
  }
}
