/*
 * Declares a visitor over the event types. Each concrete event's interpret method calls back the
 * overload that matches its own class, so an implementation returns one T per event kind without
 * instanceof checks. Because this is an interface, adding an overload forces every implementing
 * class to handle the new event before it compiles.
 */
package com.jalretia.newchat.events;

/**
 * T is chosen by each implementation. The overload is picked at compile time from the static type
 * of this inside each event's interpret method, which is why every concrete event repeats the same
 * one-line override instead of inheriting it.
 */
public interface EventInterpreter<T> {
	T interpret( EventJingleSessionAccept event );
	T interpret( EventXmppSessionFeatures event );
	T interpret( EventXmppSessionEstablished event );
	T interpret( EventXmppSASLAuthentication event );
	T interpret( EventXmppRedirect event );
	T interpret( EventXmppPing event );
	T interpret( EventXmppDiscovery event );
	T interpret( EventStreamStarted event );
	T interpret( EventStatusProbe event );
	T interpret( EventStatuses event );
	T interpret( EventStatusChanged event );
	T interpret( EventSoapSessionRegistred event );
	T interpret( EventNewClientVersion event );
	T interpret( EventMessageSizeExceeded event );
	T interpret( EventMessageBack event );
	T interpret( EventMessageAck event );
	T interpret( EventMessage event );
	T interpret( EventJingleTransportInfo event );
	T interpret( EventJingleSessionTerminate event );
	T interpret( EventJingleSessionNegotiation event );
	T interpret( EventJingleSessionInitiate event );
	T interpret( EventIsWriting event );
	T interpret( EventIQAuthResult event );
	T interpret( EventGetRelationships event );
	T interpret( EventGetPrivacy event );
	T interpret( EventFriendRenamed event );
	T interpret( EventFriendBackRemove event );
	T interpret( EventFriendBackAdded event );
	T interpret( EventFriendBackAccepted event );
	T interpret( EventFriendAddedForClient event );
	T interpret( EventFriendAdded event );
	T interpret( EventFriendAccepted event );
	T interpret( EventBindResult event );
	T interpret( FriendNotFoundEvent event );
	T interpret( FeatureNotImplementedEvent event );
}
