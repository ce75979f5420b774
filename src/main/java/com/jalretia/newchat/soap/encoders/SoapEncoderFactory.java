/*
 * Chooses the SOAP encoder for each kind of event through overloads of createEncoder. Most
 * overloads wrap the event in a matching encoder class. Some encoders are shared across event
 * types: EventMessageEncoder takes both delayed and plain messages, and EventJingleEncoder takes
 * session initiate, negotiation and accept. Two events are turned into errors by building an
 * exception and wrapping it in GenericSoapErrorEncoder. Events with no SOAP form, including the
 * XMPP stream, auth and discovery events, go to fail, which throws instead of returning an
 * encoder. The factory keeps no state, so calls can come in any order.
 */
package com.jalretia.newchat.soap.encoders;

import com.google.inject.Singleton;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.events.DelayedEventMessage;
import com.jalretia.newchat.events.Event;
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
import com.jalretia.newchat.exceptions.MessageSizeExceededException;
import com.jalretia.newchat.exceptions.NoSuchAccountChatException;

/**
 * No fields are held, so the single shared instance can serve every caller.
 */
@Singleton
public class SoapEncoderFactory implements EncoderFactory {
    @Override
    public Encoder createEncoder(EventIsWriting eventIsWriting) {
        return new EventIsWritingEncoder(eventIsWriting);
    }

    @Override
    public Encoder createEncoder(EventFriendRenamed eventFriendRenamed) {
        return new EventFriendRenamedEncoder(eventFriendRenamed);
    }

    /**
     * The encoder class name is spelled EventStatuesEncoder, and that spelling must be kept when
     * referring to it.
     */
    @Override
    public Encoder createEncoder(EventStatuses eventStatuses) {
        return new EventStatuesEncoder(eventStatuses);
    }

    @Override
    public Encoder createEncoder(EventGetRelationships eventGetRelationships) {
        return new EventRelationshipEncoder(eventGetRelationships);
    }

    @Override
    public Encoder createEncoder(EventStatusChanged eventStatusChanged) {
        return new EventStatusChangedEncoder(eventStatusChanged);
    }

    @Override
    public Encoder createEncoder(EventFriendAdded eventFriendAdded) {
        return new EventFriendAddedEncoder(eventFriendAdded);
    }

    @Override
    public Encoder createEncoder(EventFriendBackAdded eventBackFriendAdded) {
        return new EventFriendBackAddedEncoder(eventBackFriendAdded);
    }

    /**
     * A delayed message goes to the same encoder as a plain message. Which overload runs is
     * decided by the argument's static type when the call is compiled.
     */
    @Override
    public Encoder createEncoder(DelayedEventMessage eventMessage) {
        return new EventMessageEncoder(eventMessage);
    }

    @Override
    public Encoder createEncoder(EventMessage eventMessage) {
        return new EventMessageEncoder(eventMessage);
    }

    @Override
    public Encoder createEncoder(EventFriendAccepted eventFriendAccepted) {
        return new EventFriendAcceptedEncoder(eventFriendAccepted);
    }

    @Override
    public Encoder createEncoder(EventFriendBackAccepted eventFriendBackAccepted) {
        return new EventFriendBackAcceptedEncoder(eventFriendBackAccepted);
    }

    @Override
    public Encoder createEncoder(EventMessageAck eventMessageAck) {
        return new EventMessageAckEncoder(eventMessageAck);
    }

    @Override
    public Encoder createEncoder(EventStatusProbe eventStatusProbe) {
        // fail always throws, so the null return is never reached. It is there only because fail
        // is declared void and the method still needs a return statement.
        fail(eventStatusProbe);
        return null;
    }

    @Override
    public Encoder createEncoder(EventGetPrivacy eventGetPrivacy) {
        fail(eventGetPrivacy);
        return null;
    }

    @Override
    public Encoder createEncoder(EventMessageBack eventMessage) {
        return new EventMessageBackEncoder(eventMessage);
    }

    @Override
    public Encoder createEncoder(EventFriendBackRemove eventFriendBackRemove) {
        return new EventFriendBackRemoveEncoder(eventFriendBackRemove);
    }

    @Override
    public Encoder createEncoder(EventNewClientVersion eventNewClientVersion) {
        return new EventNewClientVersionEncoder(eventNewClientVersion);
    }

    /**
     * The event becomes an error reply rather than a normal message. The intended recipient and
     * the measured length are carried into MessageSizeExceededException, which
     * GenericSoapErrorEncoder then encodes.
     */
    @Override
    public Encoder createEncoder(EventMessageSizeExceeded eventMessageSizeExceeded) {
        return new GenericSoapErrorEncoder(
                new MessageSizeExceededException(
                        eventMessageSizeExceeded.getMessageTo(),
                        eventMessageSizeExceeded.getLength()));
    }

    /**
     * Session initiate shares EventJingleEncoder with negotiation and accept, while terminate and
     * transport-info each have a dedicated encoder class.
     */
    @Override
    public Encoder createEncoder(EventJingleSessionInitiate eventJingleSessionInitiate) {
        return new EventJingleEncoder(eventJingleSessionInitiate);
    }

    @Override
    public Encoder createEncoder(EventJingleSessionTerminate eventJingleSessionResponse) {
        return new EventJingleSessionTerminateEncoder(eventJingleSessionResponse);
    }

    @Override
    public Encoder createEncoder(EventJingleSessionNegotiation eventJingleSessionNegotiation){
        return new EventJingleEncoder(eventJingleSessionNegotiation);
    }

    @Override
    public Encoder createEncoder(EventJingleSessionAccept eventJingleSessionAccept){
        return new EventJingleEncoder(eventJingleSessionAccept);
    }

    /**
     * Transport-info needs its own encoder because it writes the ICE candidates and fingerprints
     * of each content's transport.
     */
    @Override
    public Encoder createEncoder(EventJingleTransportInfo eventJingleTransportInfo){
        return new EventJingleTransportInfoEncoder(eventJingleTransportInfo);
    }

    /**
     * A friend that cannot be found is reported as NoSuchAccountChatException, built from the
     * string form of the address returned by getFrientToAdd.
     */
    @Override
    public Encoder createEncoder(FriendNotFoundEvent friendNotFoundEvent) {
        return new GenericSoapErrorEncoder(
                new NoSuchAccountChatException(
                        friendNotFoundEvent.getFrientToAdd().toString()));
    }

    @Override
    public Encoder createEncoder(FeatureNotImplementedEvent featureNotImplementedEvent) {
        fail(featureNotImplementedEvent);
        return null;
    }

    /**
     * The message names the event's runtime class, so a subclass passed through a base-type
     * overload still shows its own name. The RuntimeException is unchecked, so callers are not
     * forced to catch it.
     */
    private void fail(Event event) {
        throw new RuntimeException("invalid encoding of event " + event.getClass().getName());
    }

    @Override
    public Encoder createEncoder(EventSoapSessionRegistred eventSoapSessionRegistred) {
        return new EventSoapSessionRegistredEncoder(eventSoapSessionRegistred);
    }

    /**
     * SASL authentication is handled before any SOAP session exists, so asking for its SOAP
     * encoding ends in the exception from fail.
     */
    @Override
    public Encoder createEncoder(EventXmppSASLAuthentication eventXmppSASLAuthentication) {
        fail(eventXmppSASLAuthentication);
        return null;
    }

    @Override
    public Encoder createEncoder(EventXmppSessionFeatures eventXmppSessionFeatures) {
        fail(eventXmppSessionFeatures);
        return null;
    }

    @Override
    public Encoder createEncoder(EventXmppRedirect eventXmppRedirect) {
        fail(eventXmppRedirect);
        return null;
    }

    @Override
    public Encoder createEncoder(EventXmppSessionEstablished eventXmppSessionEstablished) {
        fail(eventXmppSessionEstablished);
        return null;
    }

    /**
     * The parameter name speaks of session registration, but the type being handled is
     * EventStreamStarted, which also has no SOAP form and fails.
     */
    @Override
    public Encoder createEncoder(EventStreamStarted eventXmppSessionRegistered) {
        fail(eventXmppSessionRegistered);
        return null;
    }

    @Override
    public Encoder createEncoder(EventBindResult eventBindResult) {
        fail(eventBindResult);
        return null;
    }

    @Override
    public Encoder createEncoder(EventIQAuthResult eventIqAuthResult) {
        fail(eventIqAuthResult);
        return null;
    }

    /**
     * Discovery and ping are answered only on the XMPP side. Reaching here with either one throws
     * rather than returning a null encoder.
     */
    @Override
    public Encoder createEncoder(EventXmppDiscovery event) {
        fail(event);
        return null;
    }

    @Override
    public Encoder createEncoder(EventXmppPing event) {
        fail(event);
        return null;
    }
}
