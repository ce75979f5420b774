/*
 * Ping addressed back to its own origin that exposes the origin's resource address and an IQ id,
 * and dispatches to overloads specific to this class.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

public class EventXmppPing extends Event {
	private final SpecificAddress mFrom;

	public EventXmppPing(EventId eventId, SpecificAddress from) {
		// Sender and target are the same address.
		super(eventId, from, new Target( from ) );
		mFrom = from;
	}

	@Override
	public Encoder createEncoder( EncoderFactory encoderFactory) {
		return encoderFactory.createEncoder(this);
	}

	public String getFrom() {
		// Returns a string form rather than the stored address.
		return mFrom.resourceAddress();
	}

	public String getIQId() {
		// The IQ id is the event id as text, so a caller that supplies an eventId controls the id
		// used here.
		return getId().toString();
	}

	@Override
	public EventInterceptor createInterceptor(EventInterceptorFactory factory) {
		return factory.create( this );
	}

	@Override
	public <T> T interpret(EventInterpreter<T> interpreter) {
		return interpreter.interpret( this );
	}
}
