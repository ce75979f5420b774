/*
 * Visitor-style factory with one createEncoder overload per concrete event type. Each event's
 * createEncoder(EncoderFactory) override calls encoderFactory.createEncoder(this), and the
 * compiler picks the overload matching that event's own static type. Making a new event class
 * encodable means adding an overload here and implementing it in every factory implementation.
 * Overload choice depends only on the argument's static type. DelayedEventMessage extends
 * EventMessage, so it reaches its own overload only because it overrides createEncoder itself;
 * without that override it would be encoded as a plain EventMessage.
 */
package com.jalretia.newchat.encoding;

import com.jalretia.newchat.events.DelayedEventMessage;
import com.jalretia.newchat.events.EventBindResult;
import com.jalretia.newchat.events.EventFriendAccepted;
import com.jalretia.newchat.events.EventFriendAdded;
import com.jalretia.newchat.events.EventFriendBackAccepted;
import com.jalretia.newchat.events.EventFriendBackAdded;
import com.jalretia.newchat.events.EventFriendBackRemove;
import com.jalretia.newchat.events.EventFriendRenamed;
import com.jalretia.newchat.events.EventGetPrivacy;
import com.jalretia.newchat.events.EventGetRelationships;
import com.jalretia.newchat.events.EventIQAuthResult;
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
 * There is no overload taking the base Event type, so calling createEncoder with an argument whose
 * static type matches none of these overloads fails to compile.
 */
public interface EncoderFactory
{
  public Encoder createEncoder(EventXmppDiscovery event);

  public Encoder createEncoder(EventXmppPing event);

  public Encoder createEncoder(EventIsWriting event);

  public Encoder createEncoder(EventFriendRenamed event);

  public Encoder createEncoder(EventStreamStarted event);

  public Encoder createEncoder(EventBindResult event);

  public Encoder createEncoder(EventIQAuthResult event);

  public Encoder createEncoder(EventStatuses event);

  public Encoder createEncoder(EventGetRelationships event);

  public Encoder createEncoder(EventStatusChanged event);

  public Encoder createEncoder(EventFriendAdded event);

  public Encoder createEncoder(EventFriendBackAdded event);

  /**
   * Separate from the EventMessage overload. Java picks this one for a DelayedEventMessage
   * argument because it is the more specific parameter type.
   */
  public Encoder createEncoder(DelayedEventMessage event);

  /**
   * Also receives any EventMessage subclass passed with a static type of EventMessage, since
   * overloads are chosen at compile time.
   */
  public Encoder createEncoder(EventMessage event);

  public Encoder createEncoder(EventSoapSessionRegistred event);

  public Encoder createEncoder(EventXmppSASLAuthentication event);

  public Encoder createEncoder(EventFriendAccepted event);

  public Encoder createEncoder(EventFriendBackAccepted event);

  public Encoder createEncoder(EventXmppSessionFeatures event);

  public Encoder createEncoder(EventXmppRedirect event);

  public Encoder createEncoder(EventMessageAck event);

  public Encoder createEncoder(EventXmppSessionEstablished event);

  public Encoder createEncoder(EventStatusProbe event);

  public Encoder createEncoder(EventGetPrivacy event);

  public Encoder createEncoder(EventMessageBack event);

  public Encoder createEncoder(EventFriendBackRemove event);

  public Encoder createEncoder(EventNewClientVersion event);

  public Encoder createEncoder(EventMessageSizeExceeded event);

  public Encoder createEncoder(EventJingleSessionInitiate event);

  public Encoder createEncoder(EventJingleSessionTerminate event);

  public Encoder createEncoder(EventJingleSessionNegotiation event);

  public Encoder createEncoder(EventJingleSessionAccept event);

  public Encoder createEncoder(EventJingleTransportInfo event);

  public Encoder createEncoder(FriendNotFoundEvent event);

  public Encoder createEncoder(FeatureNotImplementedEvent event);
}
