/*
 * Drains a web-client session's event queue into a chat response and acknowledges the messages it
 * writes. Each event picks its own encoder through the factory. The encoder appends an entry to
 * the response for the session's full address. Acknowledgements are gathered during the drain and
 * executed together once pool returns null.
 */
package com.jalretia.newchat.soap;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.log.ZELog;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.events.EventMessage;
import com.jalretia.newchat.operations.ChatOperation;
import com.jalretia.newchat.operations.SendMessageAck;
import com.jalretia.newchat.response.ChatSoapResponse;
import com.jalretia.newchat.soap.encoders.SoapEncoderFactory;
import org.openzal.zal.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves the waiting events of a web-client session into its answer; each message written is
 * acknowledged, so it is no longer kept for the user.
 */
@Singleton
public class SoapEventWriter
{
  private final SoapEncoderFactory mSoapEncoderFactory;
  private final EventManager       mEventManager;

  @Inject
  public SoapEventWriter(SoapEncoderFactory soapEncoderFactory, EventManager eventManager)
  {
    mSoapEncoderFactory = soapEncoderFactory;
    mEventManager = eventManager;
  }

  public void write(SoapSession session, ChatSoapResponse response)
  {
    List<ChatOperation> acks = new ArrayList<ChatOperation>();
    Event event;
    // Loops until pool returns null, so any event already queued when the loop reaches it is
    // written in this same call.
    while ((event = session.getEventQueue().pool()) != null)
    {
      try
      {
        // The cast expects the SOAP factory to return a SoapEncoder. A ClassCastException is a
        // RuntimeException, so it is logged like any other encoding failure.
        SoapEncoder encoder = (SoapEncoder) event.createEncoder(mSoapEncoderFactory);
        encoder.encode(response, session.getAddress());
        // The class test is exact: instances of EventMessage itself and of DelayedEventMessage are
        // acknowledged, while other EventMessage subclasses are written without an ack.
        if (event.getClass() == EventMessage.class || event instanceof com.jalretia.newchat.events.DelayedEventMessage)
        {
          // The ack carries the user's main address, the sender without its session part, the
          // message id and this session's id.
          acks.add(new SendMessageAck(session.getMainAddress(), event.getSender().withoutSession(), event.getId(), session.getId()));
        }
      }
      catch (RuntimeException e)
      {
        // A failed event has already left the queue. It is logged, gets no ack, and the loop moves
        // on to the next one.
        ZELog.chat.warn("Unable to encode " + event + ": " + Utils.exceptionToString(e));
      }
    }
    mEventManager.execOperations(acks);
  }
}
