/*
 * Redirect notice carrying only a remote host string, with no real sender or target, and dispatch
 * overloads specific to this class.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.NoneAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

public class EventXmppRedirect extends Event {
	private String mRemoteHost;

	public EventXmppRedirect(String remoteHost) {
		// Uses a NoneAddress sender and an empty Target, so routing cannot rely on either.
		super( new NoneAddress(), new Target() );
		mRemoteHost = remoteHost;
	}

	@Override
	public Encoder createEncoder(EncoderFactory encoderFactory) {
		return encoderFactory.createEncoder(this);
	}

	public String getRemoteHost() {
		return mRemoteHost;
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
