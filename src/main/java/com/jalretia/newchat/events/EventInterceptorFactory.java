/*
 * Default interceptor factory with one create overload per event type, each returning a new
 * StubEventInterceptor whatever the event. Events call create(this) from their createInterceptor
 * override, so overload resolution on the event's static type picks the method. A subclass can
 * override only the overloads it cares about and inherit the stub for the rest. This is why
 * StoreEventsDestination holds a StoreEventInterceptorFactory under this type.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.interceptors.EventInterceptor;
import com.jalretia.newchat.interceptors.StubEventInterceptor;

public class EventInterceptorFactory
{
  /**
   * Ignores its argument. A fresh stub is allocated on every call, so two events never receive the
   * same interceptor instance.
   */
  public EventInterceptor create(EventBindResult eventBindResult)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventFriendAccepted eventFriendAccepted)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventFriendAdded eventFriendAdded)
  {
    return new StubEventInterceptor();
  }

  /**
   * EventFriendAddedForClient gets its own overload here, although EncoderFactory declares none
   * for it.
   */
  public EventInterceptor create(EventFriendAddedForClient eventFriendAdded)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventFriendRenamed eventFriendRenamed)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventIQAuthResult eventIQAuthResult)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventIsWriting eventIsWriting)
  {
    return new StubEventInterceptor();
  }

  /**
   * There is no DelayedEventMessage overload, so a DelayedEventMessage passed as the argument
   * resolves to this method.
   */
  public EventInterceptor create(EventMessage eventMessage)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventMessageBack eventMessage)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventGetRelationships eventGetRelationships)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventSoapSessionRegistred eventSoapSessionRegistred)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventStatusChanged eventStatusChanged)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventStatuses eventStatuses)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventStreamStarted eventStreamStarted)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventXmppDiscovery eventXmppDiscovery)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventXmppPing eventXmppPing)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventXmppRedirect eventXmppRedirect)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventXmppSASLAuthentication eventXmppSASLAuthentication)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventXmppSessionFeatures eventXmppSessionFeatures)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventMessageAck eventMessageAck)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventXmppSessionEstablished eventXmppSessionEstablished)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventStatusProbe eventStatusProbe)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventGetPrivacy eventGetPrivacy)
  {
    return new StubEventInterceptor();
  }

  /**
   * This overload is separate from the EventFriendAdded one. A subclass wanting different
   * behaviour for both kinds of add event must override each method.
   */
  public EventInterceptor create(EventFriendBackAdded eventFriendBackAdded)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventFriendBackAccepted eventFriendBackAccepted)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventFriendBackRemove eventFriendBackRemove)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventNewClientVersion eventNewClientVersion)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventMessageSizeExceeded eventMessageSizeExceeded)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventJingleSessionInitiate eventJingleSessionInitiate)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventJingleSessionTerminate eventJingleSessionResponse)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventJingleSessionNegotiation eventJingleSessionNegotiation)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventJingleSessionAccept eventJingleSessionAccept)
  {
    return new StubEventInterceptor();
  }

  public EventInterceptor create(EventJingleTransportInfo eventJingleTransportInfo)
  {
    return new StubEventInterceptor();
  }

  /**
   * Like every overload in this class, it returns a stub. A subclass must override this method to
   * intercept friend-not-found events in any other way.
   */
  public EventInterceptor create(FriendNotFoundEvent friendNotFoundEvent)
  {
    return new StubEventInterceptor();
  }

  /**
   * Last overload. Any event type added later needs its own create method here before its
   * createInterceptor override can call create(this).
   */
  public EventInterceptor create(FeatureNotImplementedEvent featureNotImplementedEvent)
  {
    return new StubEventInterceptor();
  }
}
