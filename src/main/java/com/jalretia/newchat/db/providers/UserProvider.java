/*
 * Keeps one InternalUser per user, cached in mUsers under the address without session. getUser
 * builds the user from its stored row, relationships and statuses, and first creates the row when
 * the account exists but has none. Each new user gets a DbStoreEventQueueListener, registered in
 * ChatDbTimerPartitions under the user's id and attached to the user's pending events. clearCache
 * empties the cache and the partitions together. Every cache access holds the object's lock.
 */
package com.jalretia.newchat.db.providers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.newchat.InternalUser;
import com.jalretia.newchat.User;
import com.jalretia.newchat.UserVisitor;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.ChatDbTimerPartitions;
import com.jalretia.newchat.db.mappers.RelationshipMapper;
import com.jalretia.newchat.db.mappers.StatusMapper;
import com.jalretia.newchat.db.mappers.UserInfoMapper;
import com.jalretia.newchat.db.modifiers.UserModifier;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.listener.DbStoreEventQueueListener;
import com.jalretia.newchat.status.FixedStatus;
import com.jalretia.newchat.status.Status;
import org.openzal.zal.Provisioning;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the one User object of an address, loading it from the database (or creating its row,
 * for an account the host holds) on first use.
 */
@Singleton
public class UserProvider
{
  private final UserInfoMapper           mUserInfoMapper;
  private final RelationshipMapper       mRelationshipMapper;
  private final StatusMapper             mStatusMapper;
  private final UserModifier             mUserModifier;
  private final ChatDbTimerPartitions    mChatDbTimerPartitions;
  private final Provisioning             mProvisioning;
  /**
   * Keyed by the address string without session, so all sessions of one user share the same
   * object.
   */
  private final Map<String, InternalUser> mUsers;

  @Inject
  public UserProvider(
    UserInfoMapper userInfoMapper,
    RelationshipMapper relationshipMapper,
    StatusMapper statusMapper,
    UserModifier userModifier,
    ChatDbTimerPartitions chatDbTimerPartitions,
    Provisioning provisioning
  )
  {
    mUserInfoMapper = userInfoMapper;
    mRelationshipMapper = relationshipMapper;
    mStatusMapper = statusMapper;
    mUserModifier = userModifier;
    mChatDbTimerPartitions = chatDbTimerPartitions;
    mProvisioning = provisioning;
    mUsers = new HashMap<String, InternalUser>();
  }

  public synchronized User getUser(SpecificAddress address) throws ChatDbException
  {
    // Drops the session part, so "user@host/res1" and "user@host/res2" map to one key and one
    // user.
    String key = address.withoutSession().toString();
    InternalUser user = mUsers.get(key);
    // A deleted user is not returned. It is rebuilt from the database and replaces the cached
    // entry below.
    if (user != null && !user.isDeleted())
    {
      return user;
    }
    UserInfo info = mUserInfoMapper.find(address.withoutSession());
    // No stored row: only accounts that Provisioning knows get one created; any other address
    // fails with ChatDbException.
    if (!info.isVaild())
    {
      if (mProvisioning.getAccountByName(key) == null)
      {
        throw new ChatDbException("Unable to find account " + key);
      }
      // New rows start with the id of the fixed AVAILABLE status. The id returned by the insert
      // becomes the user's id.
      int activeStatus = FixedStatus.idOf(Status.StatusType.AVAILABLE).id();
      int id = mUserInfoMapper.insert(address.withoutSession(), activeStatus);
      info = new UserInfo(id, address.withoutSession(), activeStatus);
    }
    user = new InternalUser(
      info.mId,
      info.getAddress(),
      info.mActiveStatus,
      mRelationshipMapper.findAll(info.mId),
      mStatusMapper.findAll(info.mId),
      mUserModifier
    );
    // The listener is registered in the partitions before it is attached to the user's queue. If
    // registering throws IndexOutOfBoundsException, the listener is never attached and the user is
    // marked unbuffered.
    DbStoreEventQueueListener listener = new DbStoreEventQueueListener(info.mId, mUserModifier);
    try
    {
      mChatDbTimerPartitions.addDbEventsHandler(info.mId, listener);
      user.getPendingEvents().attachListener(listener);
      user.setBuffered(true);
    }
    catch (IndexOutOfBoundsException notStarted)
    {
      user.setBuffered(false);
    }
    // A rebuilt user overwrites any deleted one under the same key.
    mUsers.put(key, user);
    return user;
  }

  /**
   * Not synchronized itself: each getUser call takes the lock on its own, so the cache can change
   * between visits. Every stored row is visited once, and users not yet cached are loaded on the
   * way.
   */
  public void visitAllUsers(UserVisitor visitor) throws ChatDbException
  {
    for (UserInfo info : mUserInfoMapper.findAll())
    {
      visitor.visitUser(getUser(info.getAddress()));
    }
  }

  /**
   * Forgets the loaded users, with their events not yet written (the database was emptied).
   */
  public synchronized void clearCache()
  {
    mUsers.clear();
    mChatDbTimerPartitions.clear();
  }
}
