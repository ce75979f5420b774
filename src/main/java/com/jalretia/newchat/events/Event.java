/*
 * Holds the id, sender, target and creation time common to every chat event. Id, sender and target
 * are fixed at construction; only a subclass can change the timestamp. The three abstract hooks
 * each take a factory or interpreter and return what it builds for this event.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

/**
 * Something that happened in the chat, from a sender to the addresses of its target. Each
 * concrete event passes itself to the factory or interpreter so the overload of its class runs.
 */
public abstract class Event
{
  private final EventId         mId;
  private final SpecificAddress mSender;
  private final Target          mTarget;
  private       long            mTimestamp;

  public Event(EventId id, SpecificAddress sender, Target target)
  {
    mId = id;
    mSender = sender;
    mTarget = target;
    // Milliseconds since the epoch, taken when the event object is built.
    mTimestamp = System.currentTimeMillis();
  }

  public Event(SpecificAddress sender, Target target)
  {
    // Events built without an id get a fresh random one.
    this(EventId.randomUUID(), sender, target);
  }

  public EventId getId()
  {
    return mId;
  }

  public SpecificAddress getSender()
  {
    return mSender;
  }

  public Target getTarget()
  {
    return mTarget;
  }

  public long getTimestamp()
  {
    return mTimestamp;
  }

  /**
   * Only subclasses may replace the creation time.
   */
  protected void setEventTimestamp(long timestamp)
  {
    mTimestamp = timestamp;
  }

  public abstract Encoder createEncoder(EncoderFactory encoderFactory);

  public abstract EventInterceptor createInterceptor(EventInterceptorFactory eventInterceptorFactory);

  public abstract <T> T interpret(EventInterpreter<T> eventInterpreter);

  @Override
  public String toString()
  {
    // The sender is shown in its resourceAddress form.
    return getClass().getSimpleName() + "{id=" + mId + ", sender=" + mSender.resourceAddress() + ", target=" + mTarget + ", timestamp=" + mTimestamp + "}";
  }
}
