/*
 * Builds a StanzaWriterSimulator for each XMPP connection handler it is given. Every writer it
 * creates shares the encoder factory and event manager passed to the constructor. Each call also
 * makes a fresh XmppEventInterceptorFactory tied to that handler, so each writer gets interceptors
 * bound to its own connection handler.
 */
package com.jalretia.newchat;

import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.xmpp.StanzaWriterFactory;
import com.jalretia.newchat.xmpp.XmppEventInterceptorFactory;
import com.jalretia.newchat.xmpp.encoders.XmppEncoderFactory;
import com.jalretia.newchat.xmpp.netty.StanzaProcessor;
import com.jalretia.newchat.xmpp.netty.StanzaWriter;
import com.jalretia.newchat.xmpp.netty.StanzaWriterSimulator;

public class StanzaWriterFactorySimulator implements StanzaWriterFactory {

  private final XmppEncoderFactory mXmppEncoderFactory;
  private final EventManager       mEventManager;

  public StanzaWriterFactorySimulator(
    XmppEncoderFactory xmppEncoderFactory,
    EventManager eventManager
  )
  {
    mXmppEncoderFactory = xmppEncoderFactory;
    mEventManager = eventManager;
  }

  @Override
  public StanzaWriter create(
    final StanzaProcessor.XmppConnectionHandler connectionHandler
  )
  {
    // A new interceptor factory on each call keeps it tied to this handler.
    XmppEventInterceptorFactory xmppEventInterceptorFactory = new XmppEventInterceptorFactory(
      connectionHandler);
    StanzaWriter stanzaWriter = new StanzaWriterSimulator(mXmppEncoderFactory,
      connectionHandler, mEventManager, xmppEventInterceptorFactory);

    return stanzaWriter;
  }
}
