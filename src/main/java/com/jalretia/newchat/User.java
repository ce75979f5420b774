/*
 * Declares what the rest of the program can do with a chat user: query and change buddy
 * relationships, store, list and delete the events kept for it, and read and set statuses. Methods
 * that touch storage throw ChatDbException; delete() declares no checked exception, so its
 * failures can't reach the caller as one.
 */
package com.jalretia.newchat;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.status.Status;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * A chat user: buddies, statuses, and the events kept for it until a session takes them.
 */
public interface User
{
  SpecificAddress getAddress();

  Collection<Relationship> getRelationships();

  /**
   * Null when the user has no relationship with that buddy.
   */
  @Nullable
  Relationship getRelationship(SpecificAddress buddyAddress);

  boolean hasRelationship(SpecificAddress buddyAddress);

  void addRelationship(SpecificAddress buddyAddress, Relationship.RelationshipType type, String nickname, String group) throws ChatDbException;

  void removeRelationship(SpecificAddress buddyAddress) throws ChatDbException;

  void updateRelationshipType(SpecificAddress buddyAddress, Relationship.RelationshipType type) throws ChatDbException;

  void updateBuddyNickname(SpecificAddress buddyAddress, String nickname) throws ChatDbException;

  void storeEvent(Event event) throws ChatDbException;

  List<Event> getStoredEvents() throws ChatDbException;

  void deleteEvent(EventId eventId) throws ChatDbException;

  Collection<Status> getStatusList();

  Status getLastStatus();

  void setLastStatus(Status status) throws ChatDbException;

  Status addStatus(Status.StatusType type, String text) throws ChatDbException;

  void delete();
}
