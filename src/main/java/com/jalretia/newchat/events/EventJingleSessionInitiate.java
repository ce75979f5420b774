/*
 * Jingle initiate event whose data all lives in EventJingle. Its overrides pass this to the
 * encoder factory, interceptor factory or interpreter, so each one picks the overload for this
 * class.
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

/**
 * toString is not overridden, so the text is the parent's body alone, with no class-name prefix.
 */
public class EventJingleSessionInitiate extends EventJingle {

	public EventJingleSessionInitiate(EventId eventId, SpecificAddress sender, Target target, Action action, String initiator, String sid, ArrayList<GroupData> groups, ArrayList<Content> contents) {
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
	public <T> T interpret(EventInterpreter<T> interpreter) {
		return interpreter.interpret( this );
	}
}
