/*
 * Creates, for each event message, an interceptor that acknowledges that message over one XMPP
 * connection. When the interceptor runs, it builds a single message-ack operation from the target
 * node, the sender without its session, the message id and the connection's session id. It then
 * hands that operation to the event manager for execution.
 */
package com.jalretia.newchat.xmpp;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventInterceptorFactory;
import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.events.EventMessage;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import com.jalretia.newchat.interceptors.EventInterceptor;
import com.jalretia.newchat.operations.ChatOperation;
import com.jalretia.newchat.operations.SendMessageAck;
import com.jalretia.newchat.xmpp.netty.StanzaProcessor;

import java.util.Collections;

import org.openzal.zal.exceptions.ZimbraException;

public class XmppEventInterceptorFactory extends EventInterceptorFactory {
  private final StanzaProcessor.XmppConnectionHandler mConnectionHandler;

  public XmppEventInterceptorFactory(final
                                     StanzaProcessor.XmppConnectionHandler connectionHandler) {
    mConnectionHandler = connectionHandler;
  }

  @Override
  public EventInterceptor create(final EventMessage eventMessage) {
    return new EventInterceptor() {
      @Override
      public void intercept(EventManager eventsManager, SpecificAddress nodeTo)
          throws ChatException, ChatDbException, ZimbraException {
        // The session id is read from the connection handler when the interceptor runs, not when
        // the factory or the interceptor is created.
        final ChatOperation operation = new SendMessageAck(nodeTo,
            eventMessage.getSender().withoutSession(),
            eventMessage.getId(),
            mConnectionHandler.getSession().getId()
        );
        eventsManager.execOperations(Collections.singletonList(operation));
      }
    };
  }
}
