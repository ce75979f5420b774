/*
 * Jingle terminate event that carries a Reason and no groups or contents. Like its siblings, it
 * dispatches to factory and interpreter overloads specific to this class.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;
import com.jalretia.newchat.xmpp.jingle.Action;
import com.jalretia.newchat.xmpp.jingle.Content;
import com.jalretia.newchat.xmpp.jingle.GroupData;
import com.jalretia.newchat.xmpp.jingle.Reason;

import java.util.ArrayList;

public class EventJingleSessionTerminate extends EventJingle {
	private final Reason mReason;

	public EventJingleSessionTerminate(EventId eventId, SpecificAddress sender, Target target, Action action, String initiator, String sid, Reason reason) {
		// Groups and contents are always fresh empty lists, so the parent's toString prints [] for
		// both and never meets null.
		super(eventId, sender, target, action, initiator, sid, new ArrayList<GroupData>(), new ArrayList<Content>() );
		mReason = reason;
	}

	@Override
	public Encoder createEncoder(EncoderFactory encoderFactory) {
		return encoderFactory.createEncoder(this);
	}

	@Override
	public EventInterceptor createInterceptor(EventInterceptorFactory factory) {
		return factory.create( this );
	}

	public Reason getReason() {
		return mReason;
	}

	@Override
	public String toString() {
		// Produces "EventJingleSessionTerminate":{ "reason":"R", followed by the parent's braced
		// body and a closing brace. A null reason prints as "null" through string concatenation.
		return "\"EventJingleSessionTerminate\":{ " +
				"\"reason\":\"" + mReason + "\", " +
				super.toString() + '}';
	}

	@Override
	public <T> T interpret(EventInterpreter<T> interpreter) {
		return interpreter.interpret( this );
	}
}
