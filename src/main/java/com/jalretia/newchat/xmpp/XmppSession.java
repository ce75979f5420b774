/*
 * Holds the state of one XMPP connection: the user, the resource address it is bound to, its
 * domain, its own outgoing event queue and the time of its last activity. Filtering and closing
 * are not done by this class but passed on to the filter and closer it was built with, so the same
 * class serves whatever rules and teardown its creator supplies. The last-activity time starts at
 * construction and moves forward only through touch.
 */
package com.jalretia.newchat.xmpp;

import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventQueue;
import com.jalretia.newchat.filters.EventFilter;
import com.jalretia.newchat.session.Session;
import com.jalretia.newchat.session.SessionUUID;

/**
 * The session of one XMPP connection, bound to a resource; its queue is written to the connection.
 */
public class XmppSession implements Session
{
  private final SessionUUID     mId;
  private final User            mUser;
  private final SpecificAddress mAddress;
  private final String          mDomain;
  private final EventQueue      mEventQueue;
  private final EventFilter     mFilter;
  private final Runnable        mCloser;
  /**
   * volatile, so a thread reading the last activity sees the latest touch from another thread
   * without locking.
   */
  private volatile long         mLastActivity;

  public XmppSession(SessionUUID id, User user, SpecificAddress address, String domain, EventFilter filter, Runnable closer)
  {
    mId = id;
    mUser = user;
    mAddress = address;
    mDomain = domain;
    // A fresh queue per session; events queued for this connection are never shared with other
    // sessions.
    mEventQueue = new EventQueue();
    mFilter = filter;
    mCloser = closer;
    mLastActivity = System.currentTimeMillis();
  }

  @Override
  public SessionUUID getId()
  {
    return mId;
  }

  @Override
  public User getUser()
  {
    return mUser;
  }

  @Override
  public EventQueue getEventQueue()
  {
    return mEventQueue;
  }

  @Override
  public SpecificAddress getMainAddress()
  {
    // The same address with the session part removed, which is the address other users know this
    // user by.
    return mAddress.withoutSession();
  }

  @Override
  public SpecificAddress getAddress()
  {
    return mAddress;
  }

  public String getDomain()
  {
    return mDomain;
  }

  @Override
  public boolean isFiltered(Event event, SpecificAddress target)
  {
    // Passes this session along, so the filter can decide based on the session as well as on the
    // event and target.
    return mFilter.isFiltered(event, target, this);
  }

  public void touch()
  {
    // Must be called on each sign of traffic; otherwise getLastActivity stays at the construction
    // time.
    mLastActivity = System.currentTimeMillis();
  }

  @Override
  public long getLastActivity()
  {
    return mLastActivity;
  }

  @Override
  public void close()
  {
    // Everything done on close comes from the closer supplied by the code that created the
    // session.
    mCloser.run();
  }
}
