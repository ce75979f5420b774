/*
 * Keeps all of EventFriendAdded's data and its encoder. Only the interceptor and interpreter hooks
 * are overridden, so those calls are resolved for this subclass.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.interceptors.EventInterceptor;

/**
 * The friend request as shown to the client that made it; encoded like EventFriendAdded.
 */
public class EventFriendAddedForClient extends EventFriendAdded
{
  public EventFriendAddedForClient(EventId eventId, SpecificAddress sender, SpecificAddress friendToAdd, String nickname, String group, Target target)
  {
    super(eventId, sender, friendToAdd, nickname, group, target);
  }

  @Override
  public EventInterceptor createInterceptor(EventInterceptorFactory eventInterceptorFactory)
  {
    // Same body as the parent, but this is typed as EventFriendAddedForClient here. The inherited
    // method would resolve the call as EventFriendAdded.
    return eventInterceptorFactory.create(this);
  }

  @Override
  public <T> T interpret(EventInterpreter<T> eventInterpreter)
  {
    // Redeclared for the same reason as createInterceptor: the interpreter overload is resolved
    // against this subclass.
    return eventInterpreter.interpret(this);
  }
}
