/*
 * Notice for an oversized message, addressed back to the address that sent it. It records that
 * full sender, the message's intended recipient and a length, and dispatches through overloads
 * specific to this class.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

public class EventMessageSizeExceeded extends Event {
	private final SpecificAddress mSenderAddress;
	private final SpecificAddress mTarget;
	private final int mLength;

	public EventMessageSizeExceeded(EventId eventId, SpecificAddress sender, SpecificAddress target, int length ) {
		// The event's own sender is sender.withoutSession(), while the target is built from the
		// full sender address, so the notice is routed back to the originator.
		super(eventId, sender.withoutSession(), new Target( sender ) );
		// Keeps the sender exactly as passed, unlike the event's sender set above.
		mSenderAddress = sender;
		// This is the original message's destination, exposed through getMessageTo, not the
		// event's target.
		mTarget = target;
		mLength = length;
	}

	public SpecificAddress getSenderAddress() {
		return mSenderAddress;
	}

	public SpecificAddress getMessageTo() {
		return mTarget;
	}

	public int getLength() {
		return mLength;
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
