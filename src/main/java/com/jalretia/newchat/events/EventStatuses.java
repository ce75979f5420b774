/*
 * Wraps a collection of Status values sent back to the same address it came from, with dispatch
 * overloads specific to this class.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;
import com.jalretia.newchat.status.Status;

import java.util.Collection;

public class EventStatuses extends Event {
	private final Collection<Status> mStatusList;

	public Collection<Status> getStatusList() {
		return mStatusList;
	}

	public EventStatuses(SpecificAddress sender, Collection<Status> statusList ) {
		// The sender doubles as the target, and no event id is passed, so the id comes from
		// Event's two-argument constructor.
		super(sender, new Target( sender ) );
		// The collection is stored by reference, so changes made by the caller show through
		// getStatusList.
		mStatusList = statusList;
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
