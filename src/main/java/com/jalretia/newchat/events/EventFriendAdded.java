/*
 * Carries the friend to add, plus the nickname and group chosen for that friend. It hands itself
 * to each factory so the overloads for this class are chosen. It shares EventFriendAddedGeneric
 * with EventFriendBackAdded, which holds the same three values.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

/**
 * A user asks another to become buddies: sent to both.
 */
public class EventFriendAdded extends Event implements EventFriendAddedGeneric
{
  private final SpecificAddress mFriendToAdd;
  private final String mNickname;
  private final String mGroup;

  /**
   * The id is passed in here instead of being generated, unlike the two-argument Event
   * constructor.
   */
  public EventFriendAdded(EventId eventId, SpecificAddress sender, SpecificAddress friendToAdd, String nickname, String group, Target target)
  {
    super(eventId, sender, target);
    mFriendToAdd = friendToAdd;
    mNickname = nickname;
    mGroup = group;
  }

  public SpecificAddress getFriendToAdd()
  {
    return mFriendToAdd;
  }

  public String getNickname()
  {
    return mNickname;
  }

  public String getGroup()
  {
    return mGroup;
  }

  @Override
  public Encoder createEncoder(EncoderFactory encoderFactory)
  {
    // Here this has the static type EventFriendAdded, so the encoder overload for this class is
    // picked.
    return encoderFactory.createEncoder(this);
  }

  @Override
  public EventInterceptor createInterceptor(EventInterceptorFactory eventInterceptorFactory)
  {
    return eventInterceptorFactory.create(this);
  }

  @Override
  public <T> T interpret(EventInterpreter<T> eventInterpreter)
  {
    return eventInterpreter.interpret(this);
  }
}
