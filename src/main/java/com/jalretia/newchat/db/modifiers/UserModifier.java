package com.jalretia.newchat.db.modifiers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.newchat.InternalUser;
import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.mappers.EventMapper;
import com.jalretia.newchat.db.mappers.RelationshipMapper;
import com.jalretia.newchat.db.mappers.StatusMapper;
import com.jalretia.newchat.db.mappers.UserInfoMapper;
import com.jalretia.newchat.db.providers.UserInfo;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.events.EventMessage;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.status.CustomStatus;
import com.jalretia.newchat.status.Status;

import java.util.List;

@Singleton
public class UserModifier
{
  private UserInfoMapper mUserInfoMapper;
  private RelationshipMapper mRelationshipMapper;
  private StatusMapper mStatusMapper;
  private EventMapper mEventMapper;

  @Inject
  public UserModifier(
    UserInfoMapper userInfoMapper,
    RelationshipMapper relationshipMapper,
    StatusMapper statusMapper,
    EventMapper eventMapper
  )
  {
    mUserInfoMapper = userInfoMapper;
    mRelationshipMapper = relationshipMapper;
    mStatusMapper = statusMapper;
    mEventMapper = eventMapper;
  }

  //User stuff
  public int insertUser(UserInfo user) throws ChatDbException
  {
    return mUserInfoMapper.insert(user.mAddress, user.mActiveStatus.id());
  }

  public int updateUser(InternalUser user) throws ChatDbException
  {
    return mUserInfoMapper.update(user.getEntityId(), user.getAddress(), user.getLastStatus());
  }

  public int deleteUser(InternalUser user) throws ChatDbException
  {
    for (Relationship relationship : user.getRelationships())
    {
      mRelationshipMapper.delete(relationship.getEntityId());
    }

    for (Status status : user.getStatusList())
    {
      if (status.canBeStored())
      {
        mStatusMapper.delete(status.getId().id());
      }
    }

    user.markDeleted();

    return mUserInfoMapper.delete(user.getEntityId());
  }

  //Status stuff
  public int addStatus(int userId, Status.StatusType statusType, String statusText) throws ChatDbException
  {
    return mStatusMapper.insert(statusType, userId, statusText);
  }

  public int updateStatus(CustomStatus status) throws ChatDbException
  {
    return mStatusMapper.update(status.getEntityId(), status.getType(), status.getText());
  }

  public int deleteStatus(CustomStatus status) throws ChatDbException
  {
    return mStatusMapper.delete(status.getEntityId());
  }

  //Relationship stuff
  public int addRelationship(int userId, Relationship.RelationshipType relationshipType, SpecificAddress buddyAddress, String buddyNickname, String group) throws ChatDbException
  {
    return mRelationshipMapper.insert(userId, relationshipType, buddyAddress, buddyNickname, group);
  }

  public void updateRelationship(Relationship relationship) throws ChatDbException
  {
    mRelationshipMapper.update(
      relationship.getEntityId(),
      relationship.getType(),
      relationship.getBuddyAddress(),
      relationship.getBuddyNickname(),
      relationship.getGroup());
  }

  public void removeRelationship(Relationship relationship) throws ChatDbException
  {
    mRelationshipMapper.delete(relationship.getEntityId());
  }

  //Events stuff
  public List<Event> retrieveEvents(int userId) throws ChatDbException
  {
    return mEventMapper.getAll(userId);
  }

  public void storeEvent(int userId, Event event) throws ChatDbException
  {
    mEventMapper.insert(userId, event);
  }

  @SuppressWarnings("unchecked")
  public void deleteMessage(int userId, EventId eventId) throws ChatDbException
  {
    deleteEvent(userId, eventId, EventMessage.class);
  }

  public void deleteEvent(int userId, EventId event, Class eventType) throws ChatDbException
  {
    mEventMapper.delete(userId, event, eventType);
  }
}
