/*
 * Decides per event type whether a web-client session is spared an event; true means filtered.
 * isFiltered dispatches through the event's interpret method to the overload for the event's
 * runtime type. The XMPP stream, SASL, bind, IQ auth, ping, discovery, redirect, presence probe,
 * privacy and feature-not-implemented events are filtered. Messages, acks, statuses, friend
 * changes, typing, Jingle, registration and client-version events pass.
 */
package com.jalretia.newchat.soap;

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
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.filters.EventFilter;
import com.jalretia.newchat.session.Session;

/**
 * Filters out, for web-client sessions, the events that only XMPP connections have a form for.
 */
public class SoapFilter implements EventFilter, EventInterpreter<Boolean>
{
  /**
   * recipient and session are ignored, so every web-client session gets the same answer for the
   * same event type. The Boolean from interpret is unboxed here, so every overload must return a
   * non-null value.
   */
  @Override
  public boolean isFiltered(Event event, SpecificAddress recipient, Session session)
  {
    return event.interpret(this);
  }

  /**
   * Every Jingle event passes, from session accept through initiate, negotiation, transport info
   * and terminate.
   */
  @Override
  public Boolean interpret(EventJingleSessionAccept event)
  {
    return false;
  }

  /**
   * Filtered along with session established, SASL authentication, redirect, ping, discovery and
   * stream started; none of them has an encoder for this session type in this package.
   */
  @Override
  public Boolean interpret(EventXmppSessionFeatures event)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventXmppSessionEstablished event)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventXmppSASLAuthentication event)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventXmppRedirect event)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventXmppPing event)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventXmppDiscovery event)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventStreamStarted event)
  {
    return true;
  }

  /**
   * The presence probe is filtered, while the statuses and status changes just below pass.
   */
  @Override
  public Boolean interpret(EventStatusProbe event)
  {
    return true;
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
   * Registration passes, and so does the new-client-version notice, which
   * EventNewClientVersionEncoder writes as a type 12 entry.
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
   * Size-exceeded notices pass, as do the three message kinds below, which are written as types
   * 11, 10 and 1.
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

  @Override
  public Boolean interpret(EventJingleTransportInfo event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventJingleSessionTerminate event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventJingleSessionNegotiation event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventJingleSessionInitiate event)
  {
    return false;
  }

  /**
   * Typing notices pass.
   */
  @Override
  public Boolean interpret(EventIsWriting event)
  {
    return false;
  }

  /**
   * The IQ auth result is filtered, like the other XMPP login events.
   */
  @Override
  public Boolean interpret(EventIQAuthResult event)
  {
    return true;
  }

  /**
   * Relationship lists pass; privacy lists just below are filtered.
   */
  @Override
  public Boolean interpret(EventGetRelationships event)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventGetPrivacy event)
  {
    return true;
  }

  /**
   * Every friend event from here down to EventFriendAccepted passes; four of them are written as
   * types 8, 7, 6 and 5.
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
   * Bind results are filtered.
   */
  @Override
  public Boolean interpret(EventBindResult event)
  {
    return true;
  }

  /**
   * A friend-not-found answer passes, while the feature-not-implemented answer below is filtered.
   */
  @Override
  public Boolean interpret(FriendNotFoundEvent event)
  {
    return false;
  }

  @Override
  public Boolean interpret(FeatureNotImplementedEvent event)
  {
    return true;
  }
}
