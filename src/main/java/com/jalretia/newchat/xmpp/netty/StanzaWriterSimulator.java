/*
 * Listens on a session's event queue. On each queue-wide notification it drains the queue: it
 * writes every event to the connection handler, addressed to the session's address. It then runs
 * that event's interceptor against the session's main address. The other listener callbacks do
 * nothing.
 */
package com.jalretia.newchat.xmpp.netty;

import com.jalretia.lib.log.ZELog;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.events.EventQueue;
import com.jalretia.newchat.xmpp.XmppEventInterceptorFactory;
import com.jalretia.newchat.xmpp.XmppSession;
import com.jalretia.newchat.xmpp.encoders.XmppEncoder;
import com.jalretia.newchat.xmpp.encoders.XmppEncoderFactory;
import org.openzal.zal.Utils;

/**
 * Writes each event queued on a connection's session to the connection, then runs the connection's
 * side of the event (a message written is acknowledged).
 */
public class StanzaWriterSimulator implements StanzaWriter
{
  private final XmppEncoderFactory                    mXmppEncoderFactory;
  private final StanzaProcessor.XmppConnectionHandler mConnectionHandler;
  private final EventManager                          mEventManager;
  private final XmppEventInterceptorFactory           mInterceptorFactory;

  public StanzaWriterSimulator(
    XmppEncoderFactory xmppEncoderFactory,
    StanzaProcessor.XmppConnectionHandler connectionHandler,
    EventManager eventManager,
    XmppEventInterceptorFactory interceptorFactory
  )
  {
    mXmppEncoderFactory = xmppEncoderFactory;
    mConnectionHandler = connectionHandler;
    mEventManager = eventManager;
    mInterceptorFactory = interceptorFactory;
  }

  @Override
  public void onAttached(EventQueue queue)
  {
  }

  @Override
  public void onDetached(EventQueue queue)
  {
  }

  @Override
  public void onEventQueued(EventQueue queue)
  {
    // Read once, so every event drained in this call uses the same session's addresses even if the
    // handler's session changes meanwhile.
    XmppSession session = mConnectionHandler.getSession();
    Event event;
    // Loops until pool returns null, so one notification empties everything queued so far.
    while ((event = queue.pool()) != null)
    {
      // A failure on one event is logged and the loop goes on to the next. If the write throws,
      // that event's interceptor is skipped.
      try
      {
        mConnectionHandler.write((XmppEncoder) event.createEncoder(mXmppEncoderFactory), session.getAddress());
        // The handler's write returns without error when its context is null or the encoding is
        // empty, so the interceptor still runs in those cases.
        event.createInterceptor(mInterceptorFactory).intercept(mEventManager, session.getMainAddress());
      }
      catch (Exception e)
      {
        ZELog.chat.warn("Unable to write " + event + ": " + Utils.exceptionToString(e));
      }
    }
  }

  /**
   * The per-event notice is ignored; all draining happens in the queue-wide overload above.
   */
  @Override
  public void onEventQueued(EventQueue queue, Event e)
  {
  }

  @Override
  public void onEventPopped(EventQueue queue, Event e)
  {
  }

  @Override
  public void onQueueFlushed(EventQueue queue)
  {
  }

  @Override
  public void onEventRemoved(EventQueue queue, Event event)
  {
  }
}
