/*
 * Holds the state of one web-client session: its id, user, full address, the client's version, and
 * the queue that collects events between requests. The request handler calls touch on each
 * request, and the cleaner compares getLastActivity with the current time. The last notified
 * version is read and written under the instance lock. Filtering is delegated to the injected
 * aggregator.
 */
package com.jalretia.newchat.soap;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventQueue;
import com.jalretia.newchat.session.Session;
import com.jalretia.newchat.session.SessionUUID;
import com.jalretia.newchat.session.SoapEventFilterAggregator;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.lib.Version;

/**
 * A web-client session: its events wait in the queue until the client asks for them.
 */
public class SoapSession implements Session
{
  private final SessionUUID               mId;
  private final EventQueue                mEventQueue;
  private final User                      mUser;
  private final SpecificAddress           mAddress;
  private final Version                   mClientVersion;
  private final SoapEventFilterAggregator mFilter;
  /**
   * null until setNotifiedVersion is called; accessed only through the synchronized getter and
   * setter.
   */
  private       Version                   mNotifiedVersion;
  /**
   * volatile because request threads write it and the cleaner's scheduled task reads it.
   */
  private volatile long                   mLastActivity;

  @Inject
  public SoapSession(
    @Assisted SessionUUID sessionUUID,
    @Assisted EventQueue eventQueue,
    @Assisted User user,
    @Assisted SpecificAddress remoteAddress,
    @Assisted Version version,
    SoapEventFilterAggregator filter
  )
  {
    mId = sessionUUID;
    mEventQueue = eventQueue;
    mUser = user;
    mAddress = remoteAddress;
    mClientVersion = version;
    mFilter = filter;
    mNotifiedVersion = null;
    // Starts at creation time, so a session that is never touched again is closed by the first
    // sweep that runs more than five minutes after it was made.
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
    // The full address without its session resource; the request handler compares this with the
    // account name.
    return mAddress.withoutSession();
  }

  @Override
  public SpecificAddress getAddress()
  {
    return mAddress;
  }

  @Override
  public boolean isFiltered(Event event, SpecificAddress target)
  {
    // Passes this session along so the aggregator can judge per session.
    return mFilter.isFiltered(event, target, this);
  }

  @Override
  public long getLastActivity()
  {
    return mLastActivity;
  }

  public void touch()
  {
    mLastActivity = System.currentTimeMillis();
  }

  /**
   * An empty body: closing a web-client session frees nothing here.
   */
  @Override
  public void close()
  {
  }

  public Version getClientVersion()
  {
    return mClientVersion;
  }

  @Nullable
  public synchronized Version getNotifiedVersion()
  {
    return mNotifiedVersion;
  }

  public synchronized void setNotifiedVersion(Version version)
  {
    mNotifiedVersion = version;
  }
}
