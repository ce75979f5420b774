/*
 * Answers true for exactly the five Jingle call events (session initiate, accept, negotiation and
 * terminate, plus transport info) and false for every other event the interpreter can visit. It is
 * used by visiting: the event dispatches to the interpret overload for its own type, so the answer
 * is fixed per event class and never depends on the event's content. Adding an event type to
 * EventInterpreter requires a matching method here, and a true or false answer has to be chosen
 * for it.
 */
package com.jalretia.newchat.xmpp;

import com.jalretia.newchat.events.EventBindResult;
import com.jalretia.newchat.events.EventFriendAccepted;
import com.jalretia.newchat.events.EventFriendAdded;
import com.jalretia.newchat.events.EventFriendAddedForClient;
import com.jalretia.newchat.events.EventFriendBackAccepted;
import com.jalretia.newchat.events.EventFriendBackAdded;
import com.jalretia.newchat.events.EventFriendBackRemove;
import com.jalretia.newchat.events.EventFriendRenamed;
import com.jalretia.newchat.events.EventGetPrivacy;
import com.jalretia.newchat.events.EventGetRelationships;
import com.jalretia.newchat.events.EventIQAuthResult;
import com.jalretia.newchat.events.EventInterpreter;
import com.jalretia.newchat.events.EventIsWriting;
import com.jalretia.newchat.events.EventJingleSessionAccept;
import com.jalretia.newchat.events.EventJingleSessionInitiate;
import com.jalretia.newchat.events.EventJingleSessionNegotiation;
import com.jalretia.newchat.events.EventJingleSessionTerminate;
import com.jalretia.newchat.events.EventJingleTransportInfo;
import com.jalretia.newchat.events.EventMessage;
import com.jalretia.newchat.events.EventMessageAck;
import com.jalretia.newchat.events.EventMessageBack;
import com.jalretia.newchat.events.EventMessageSizeExceeded;
import com.jalretia.newchat.events.EventNewClientVersion;
import com.jalretia.newchat.events.EventSoapSessionRegistred;
import com.jalretia.newchat.events.EventStatusChanged;
import com.jalretia.newchat.events.EventStatusProbe;
import com.jalretia.newchat.events.EventStatuses;
import com.jalretia.newchat.events.EventStreamStarted;
import com.jalretia.newchat.events.EventXmppDiscovery;
import com.jalretia.newchat.events.EventXmppPing;
import com.jalretia.newchat.events.EventXmppRedirect;
import com.jalretia.newchat.events.EventXmppSASLAuthentication;
import com.jalretia.newchat.events.EventXmppSessionEstablished;
import com.jalretia.newchat.events.EventXmppSessionFeatures;
import com.jalretia.newchat.events.FeatureNotImplementedEvent;
import com.jalretia.newchat.events.FriendNotFoundEvent;

/**
 * True for the Jingle (call) events.
 */
public class JingleEventsInterpreterFilter implements EventInterpreter<Boolean>
{

  /**
   * Accepting a call is one of the Jingle events, so it answers true.
   */
  @Override
  public Boolean interpret(EventJingleSessionAccept event)
  {
    return true;
  }

  /**
   * All stream setup and login steps (features, session, SASL, redirect, ping, discovery, stream
   * start) answer false.
   */
  @Override
  public Boolean interpret(EventXmppSessionFeatures event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventXmppSessionEstablished event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventXmppSASLAuthentication event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventXmppRedirect event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventXmppPing event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventXmppDiscovery event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventStreamStarted event)
  {
    return false;
  }

  /**
   * Status probes, status lists and status changes are presence traffic, not call traffic.
   */
  @Override
  public Boolean interpret(EventStatusProbe event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventStatuses event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventStatusChanged event)
  {
    return false;
  }

  /**
   * Web-client session registration and new-client-version notices answer false.
   */
  @Override
  public Boolean interpret(EventSoapSessionRegistred event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventNewClientVersion event)
  {
    return false;
  }

  /**
   * All plain-message events (size exceeded, bounced, acknowledged, normal) answer false.
   */
  @Override
  public Boolean interpret(EventMessageSizeExceeded event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventMessageBack event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventMessageAck event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventMessage event)
  {
    return false;
  }

  /**
   * Transport candidate exchange belongs to a call, so it answers true.
   */
  @Override
  public Boolean interpret(EventJingleTransportInfo event)
  {
    return true;
  }

  /**
   * Ending a call answers true, so the close of a call takes the same route as its start.
   */
  @Override
  public Boolean interpret(EventJingleSessionTerminate event)
  {
    return true;
  }

  /**
   * Negotiation within a running call answers true.
   */
  @Override
  public Boolean interpret(EventJingleSessionNegotiation event)
  {
    return true;
  }

  /**
   * Starting a call answers true.
   */
  @Override
  public Boolean interpret(EventJingleSessionInitiate event)
  {
    return true;
  }

  /**
   * Typing notifications are chat-state messages, not call events.
   */
  @Override
  public Boolean interpret(EventIsWriting event)
  {
    return false;
  }

  /**
   * Auth results, roster and privacy queries answer false.
   */
  @Override
  public Boolean interpret(EventIQAuthResult event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventGetRelationships event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventGetPrivacy event)
  {
    return false;
  }

  /**
   * Every friend add, accept, rename and remove event, in either direction, answers false.
   */
  @Override
  public Boolean interpret(EventFriendRenamed event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventFriendBackRemove event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventFriendBackAdded event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventFriendBackAccepted event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventFriendAddedForClient event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventFriendAdded event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventFriendAccepted event)
  {
    return false;
  }

  /**
   * Bind results and the two error events answer false, which completes the list of event types
   * handled here.
   */
  @Override
  public Boolean interpret(EventBindResult event)
  {
    return false;
  }

  @Override
  public Boolean interpret(FriendNotFoundEvent event)
  {
    return false;
  }

  @Override
  public Boolean interpret(FeatureNotImplementedEvent event)
  {
    return false;
  }
}
