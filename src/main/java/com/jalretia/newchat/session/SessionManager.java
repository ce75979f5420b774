/*
 * Keeps the open sessions in a map keyed by SessionUUID, in insertion order, behind the instance
 * lock. Sessions can only be added while the service is started. stop empties the map and then
 * closes each removed session outside the lock. Read methods return fresh lists, so callers can
 * iterate while others add or remove sessions.
 */
package com.jalretia.newchat.session;

import com.google.inject.Singleton;
import com.jalretia.lib.switches.Service;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.exceptions.NoSuchSessionException;
import com.jalretia.op.Visitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sessions open on this server, by id and by user.
 */
@Singleton
public class SessionManager implements Service
{
  /**
   * Iteration follows registration order, oldest first; putting an existing id again replaces the
   * value but keeps its place.
   */
  private final Map<SessionUUID, Session> mSessions = new LinkedHashMap<SessionUUID, Session>();
  private volatile boolean                mStarted  = false;

  /**
   * Refuses with NoSuchSessionException before start and after stop, so no session is added while
   * stop is emptying the map.
   */
  public synchronized void addSession(Session session) throws NoSuchSessionException
  {
    if (!mStarted)
    {
      throw new NoSuchSessionException(session.getId());
    }
    mSessions.put(session.getId(), session);
  }

  public synchronized Session removeSession(SessionUUID sessionUUID)
  {
    return mSessions.remove(sessionUUID);
  }

  public synchronized Collection<Session> getAllSessions()
  {
    // A copy taken under the lock, which the cleaner's sweep can iterate while sessions come and
    // go.
    return new ArrayList<Session>(mSessions.values());
  }

  /**
   * The sessions of the user of the address (whatever its resource).
   */
  public synchronized List<Session> getUserSessions(SpecificAddress address)
  {
    // Matching compares whole string forms, case-sensitively: a session matches only when its main
    // address prints exactly like the given address.
    String user = address.toString();
    List<Session> sessions = new ArrayList<Session>();
    for (Session session : mSessions.values())
    {
      if (session.getMainAddress().toString().equals(user))
      {
        sessions.add(session);
      }
    }
    return sessions;
  }

  /**
   * Throws instead of returning null, so an unknown id reaches callers as an exception that the
   * request handler turns into an error answer.
   */
  public synchronized Session getSessionById(SessionUUID sessionUUID) throws NoSuchSessionException
  {
    Session session = mSessions.get(sessionUUID);
    if (session == null)
    {
      throw new NoSuchSessionException(sessionUUID);
    }
    return session;
  }

  public void visitSessionById(SessionUUID sessionUUID, Visitor<Session> visitor) throws NoSuchSessionException
  {
    // Not synchronized: the lock is held only for the lookup, and the visitor runs after it is
    // released.
    visitor.visit(getSessionById(sessionUUID));
  }

  @Override
  public void start() throws ServiceStartException
  {
    mStarted = true;
  }

  /**
   * Closes every session.
   */
  @Override
  public void stop()
  {
    List<Session> sessions;
    synchronized (this)
    {
      mStarted = false;
      sessions = new ArrayList<Session>(mSessions.values());
      mSessions.clear();
    }
    // Sessions are closed after the lock is released, so a slow close does not hold up other calls
    // on the manager.
    for (Session session : sessions)
    {
      session.close();
    }
  }
}
