/*
 * Holds one chat user's buddies, custom statuses, active status and kept events in memory, and
 * sends each change to the UserModifier. The relationship and status methods are synchronized on
 * the user, so the lists change under one lock, and relationship reads return copies. storeEvent
 * writes events straight to the modifier, or after setBuffered(true) queues them in
 * mPendingEvents. getStoredEvents merges both sources, so a reader also sees events not written
 * yet. delete() removes every event and then the user row, and it empties the lists even when a
 * database step fails.
 */
package com.jalretia.newchat;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.PersistentEntity;
import com.jalretia.newchat.db.modifiers.UserModifier;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.events.EventQueue;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.lib.log.ZELog;
import org.openzal.zal.Utils;
import com.jalretia.newchat.status.CustomStatus;
import com.jalretia.newchat.status.FixedStatus;
import com.jalretia.newchat.status.Status;
import com.jalretia.newchat.status.StatusId;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A user as stored in the database, with every change written through the modifier. Events kept
 * for it wait in its pending queue; a listener on that queue writes them to the database in
 * batches (or, without one, they are written at once).
 */
public class InternalUser implements User, PersistentEntity
{
  /**
   * The four statuses every user has; getStatusList lists them in this order, before any custom
   * ones.
   */
  private static final Status.StatusType[] FIXED_STATUSES = {
    Status.StatusType.AVAILABLE, Status.StatusType.AWAY, Status.StatusType.BUSY, Status.StatusType.INVISIBLE
  };

  /**
   * Row id of the user, passed to every modifier call that needs the owner.
   */
  private final int                mEntityId;
  private final SpecificAddress    mAddress;
  private final UserModifier       mUserModifier;
  private final List<Relationship> mRelationships;
  private final List<CustomStatus> mCustomStatuses;
  /**
   * Events held while buffered; getStoredEvents reads them and deleteEvent removes from them.
   */
  private final EventQueue         mPendingEvents;
  /**
   * Id of the chosen status; when it matches no listed status, getLastStatus falls back to
   * AVAILABLE.
   */
  private       StatusId           mActiveStatus;
  /**
   * While true, storeEvent queues events instead of writing them; it starts false.
   */
  private       boolean            mBuffered;
  /**
   * Set only through markDeleted; delete() leaves it unchanged.
   */
  private       boolean            mDeleted;

  public InternalUser(
    int entityId,
    SpecificAddress address,
    StatusId activeStatus,
    List<Relationship> relationships,
    List<CustomStatus> customStatuses,
    UserModifier userModifier
  )
  {
    mEntityId = entityId;
    // The resource is dropped, so every session of the account maps to one user and equals and
    // hashCode ignore sessions.
    mAddress = address.withoutSession();
    mActiveStatus = activeStatus;
    // Copied, so later changes to the caller's list and to this user's list don't affect each
    // other.
    mRelationships = new ArrayList<Relationship>(relationships);
    mCustomStatuses = new ArrayList<CustomStatus>(customStatuses);
    mUserModifier = userModifier;
    mPendingEvents = new EventQueue();
    mBuffered = false;
    mDeleted = false;
  }

  /**
   * Called once a listener writes the pending queue to the database.
   */
  public EventQueue getPendingEvents()
  {
    return mPendingEvents;
  }

  public void setBuffered(boolean buffered)
  {
    mBuffered = buffered;
  }

  @Override
  public int getEntityId()
  {
    return mEntityId;
  }

  public void markDeleted()
  {
    mDeleted = true;
  }

  public boolean isDeleted()
  {
    return mDeleted;
  }

  @Override
  public SpecificAddress getAddress()
  {
    return mAddress;
  }

  @Override
  public synchronized Collection<Relationship> getRelationships()
  {
    // A copy, so callers can iterate it while another thread changes the list under the lock.
    return new ArrayList<Relationship>(mRelationships);
  }

  @Nullable
  @Override
  public synchronized Relationship getRelationship(SpecificAddress buddyAddress)
  {
    // Matches on toString, which is the account address only, so a buddy address with or without a
    // resource finds the same relationship; the first match wins.
    String buddy = buddyAddress.toString();
    for (Relationship relationship : mRelationships)
    {
      if (relationship.getBuddyAddress().toString().equals(buddy))
      {
        return relationship;
      }
    }
    return null;
  }

  @Override
  public boolean hasRelationship(SpecificAddress buddyAddress)
  {
    return getRelationship(buddyAddress) != null;
  }

  @Override
  public synchronized void addRelationship(SpecificAddress buddyAddress, Relationship.RelationshipType type, String nickname, String group) throws ChatDbException
  {
    // The resource is dropped so the stored buddy matches later lookups by account address.
    SpecificAddress buddy = buddyAddress.withoutSession();
    // A null nickname or group is sent to the database as an empty string. The returned row id
    // becomes the relationship's entity id. If the modifier throws, nothing is added in memory.
    int id = mUserModifier.addRelationship(mEntityId, type, buddy, nickname == null ? "" : nickname, group == null ? "" : group);
    mRelationships.add(new Relationship(id, buddy, type, nickname, group));
  }

  @Override
  public synchronized void removeRelationship(SpecificAddress buddyAddress) throws ChatDbException
  {
    Relationship relationship = getRelationship(buddyAddress);
    if (relationship != null)
    {
      // Database first: if the call throws, the in-memory list keeps the relationship.
      mUserModifier.removeRelationship(relationship);
      mRelationships.remove(relationship);
    }
  }

  @Override
  public synchronized void updateRelationshipType(SpecificAddress buddyAddress, Relationship.RelationshipType type) throws ChatDbException
  {
    Relationship relationship = getRelationship(buddyAddress);
    if (relationship != null)
    {
      // Changed in memory before the write, so if updateRelationship throws, the object keeps the
      // new type.
      relationship.setType(type);
      mUserModifier.updateRelationship(relationship);
    }
  }

  @Override
  public synchronized void updateBuddyNickname(SpecificAddress buddyAddress, String nickname) throws ChatDbException
  {
    Relationship relationship = getRelationship(buddyAddress);
    if (relationship != null)
    {
      relationship.setBuddyNickname(nickname);
      mUserModifier.updateRelationship(relationship);
    }
  }

  @Override
  public void storeEvent(Event event) throws ChatDbException
  {
    if (mBuffered)
    {
      // Buffered events wait here until the queue's listener writes them in a batch.
      mPendingEvents.queueEvent(event);
    }
    else
    {
      mUserModifier.storeEvent(mEntityId, event);
    }
  }

  /**
   * The events in the database and those still waiting to be written, oldest first.
   */
  @Override
  public List<Event> getStoredEvents() throws ChatDbException
  {
    // Keyed by event id, so an event that is both stored and still pending appears once, as the
    // database copy. Insertion order keeps database events ahead of pending ones until the sort.
    Map<EventId, Event> events = new LinkedHashMap<EventId, Event>();
    for (Event event : mUserModifier.retrieveEvents(mEntityId))
    {
      events.put(event.getId(), event);
    }
    for (Event event : mPendingEvents.getEvents())
    {
      if (!events.containsKey(event.getId()))
      {
        events.put(event.getId(), event);
      }
    }
    List<Event> list = new ArrayList<Event>(events.values());
    // Collections.sort is stable, so equal timestamps keep the database-then-pending order.
    // Example: a stored event at 200 and a pending one at 100 come out pending first.
    Collections.sort(list, new java.util.Comparator<Event>()
    {
      @Override
      public int compare(Event a, Event b)
      {
        return Long.compare(a.getTimestamp(), b.getTimestamp());
      }
    });
    return list;
  }

  @Override
  public void deleteEvent(EventId eventId) throws ChatDbException
  {
    // Removed from both places so the event can't come back from the queue after its row is
    // deleted.
    mPendingEvents.removeEvent(eventId);
    mUserModifier.deleteMessage(mEntityId, eventId);
  }

  @Override
  public synchronized Collection<Status> getStatusList()
  {
    List<Status> statuses = new ArrayList<Status>();
    for (Status.StatusType type : FIXED_STATUSES)
    {
      statuses.add(new FixedStatus(type));
    }
    statuses.addAll(mCustomStatuses);
    return statuses;
  }

  @Override
  public synchronized Status getLastStatus()
  {
    // Searches fixed then custom statuses; an active id that matches none of them gives AVAILABLE.
    for (Status status : getStatusList())
    {
      if (status.getId().equals(mActiveStatus))
      {
        return status;
      }
    }
    return new FixedStatus(Status.StatusType.AVAILABLE);
  }

  @Override
  public synchronized void setLastStatus(Status status) throws ChatDbException
  {
    // Set in memory before updateUser is passed this user; a failing write leaves the new id in
    // memory.
    mActiveStatus = status.getId();
    mUserModifier.updateUser(this);
  }

  @Override
  public synchronized Status addStatus(Status.StatusType type, String text) throws ChatDbException
  {
    // The database row id becomes the status id.
    int id = mUserModifier.addStatus(mEntityId, type, text);
    CustomStatus status = new CustomStatus(id, type, text);
    mCustomStatuses.add(status);
    return status;
  }

  @Override
  public synchronized void delete()
  {
    try
    {
      // Loops over a separate list from getStoredEvents, so deleteEvent can change the queue
      // during the loop.
      for (Event event : getStoredEvents())
      {
        deleteEvent(event.getId());
      }
      mUserModifier.deleteUser(this);
    }
    catch (ChatDbException e)
    {
      // Errors are logged, not thrown. The first failing deletion stops the rest, and the
      // in-memory lists are still cleared below.
      ZELog.chat.err("Unable to delete user " + mAddress + ": " + Utils.exceptionToString(e));
    }
    mRelationships.clear();
    mCustomStatuses.clear();
  }

  @Override
  public boolean equals(Object o)
  {
    // Equal to any User with the same address; because mAddress has no resource, a User whose
    // address has one is never equal.
    return o instanceof User && ((User) o).getAddress().equals(mAddress);
  }

  @Override
  public int hashCode()
  {
    return mAddress.hashCode();
  }

  @Override
  public String toString()
  {
    return mAddress.toString();
  }
}
