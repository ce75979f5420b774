/*
 * Represents an accepted Jingle session and keeps all data in EventJingle unchanged. Each override
 * hands this to a factory or an interpreter, so the accept-specific overload is the one chosen.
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

import java.util.ArrayList;

public class EventJingleSessionAccept extends EventJingle {

	public EventJingleSessionAccept(EventId eventId, SpecificAddress sender, Target target, Action action, String initiator, String sid, ArrayList<GroupData> groups, ArrayList<Content> contents) {
		super(eventId, sender, target, action, initiator, sid, groups, contents);
	}

	@Override
	public Encoder createEncoder(EncoderFactory encoderFactory) {
		return encoderFactory.createEncoder(this);
	}

	@Override
	public EventInterceptor createInterceptor(EventInterceptorFactory factory) {
		return factory.create( this );
	}

	@Override
	public String toString() {
		// Prefixes the parent body with the class name as a key, for example
		// "EventJingleSessionAccept":{"action":...}. The result is a key-value fragment rather
		// than a full JSON object.
		return "\"EventJingleSessionAccept\":" + super.toString();
	}

	@Override
	public <T> T interpret(EventInterpreter<T> interpreter) {
		return interpreter.interpret( this );
	}
}
