/*
 * Reports that a friend to add was not found, and dispatches to overloads specific to this class.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

public class FriendNotFoundEvent extends Event {
	private final SpecificAddress mFrientToAdd;

	public SpecificAddress getFrientToAdd() {
		return mFrientToAdd;
	}

	public FriendNotFoundEvent( SpecificAddress sender, SpecificAddress frientToAdd ) {
		// Roles are swapped: the friend to add becomes the event's sender and the requester
		// becomes the target, so the notice is delivered to the requester as if it came from that
		// address.
		super(frientToAdd, new Target(sender));
		mFrientToAdd = frientToAdd;
	}

	@Override
	public Encoder createEncoder(EncoderFactory encoderFactory) {
		return encoderFactory.createEncoder( this );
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
