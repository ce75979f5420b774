/*
 * Holds one buddy row. The entity id is the database row id and the buddy address is fixed. Type
 * and nickname change only through package-private setters, which InternalUser calls before
 * writing the change. RelationshipType maps each state to the byte kept in the database.
 */
package com.jalretia.newchat;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.PersistentEntity;

/**
 * One buddy of a user: the buddy's address, the state of the friendship, nickname and group.
 */
public class Relationship implements PersistentEntity
{
  /**
   * INVITED: the user asked the buddy and waits; NEED_RESPONSE: the buddy asked the user;
   * ACCEPTED: both agreed; BLOCKED: the user refuses the buddy.
   */
  public enum RelationshipType
  {
    /**
     * These byte codes are what rows hold, so changing them changes how existing rows are read.
     */
    ACCEPTED((byte) 0),
    NEED_RESPONSE((byte) 1),
    BLOCKED((byte) 2),
    INVITED((byte) 3);

    private final byte mValue;

    RelationshipType(byte value)
    {
      mValue = value;
    }

    public byte toByte()
    {
      return mValue;
    }

    public static RelationshipType fromByte(byte value)
    {
      // Linear search; a byte with no matching constant, such as 4, throws
      // IllegalArgumentException instead of returning null.
      for (RelationshipType type : values())
      {
        if (type.mValue == value)
        {
          return type;
        }
      }
      throw new IllegalArgumentException("unknown relationship type " + value);
    }
  }

  private final int              mEntityId;
  private final SpecificAddress  mBuddyAddress;
  private       RelationshipType mType;
  private       String           mBuddyNickname;
  private       String           mGroup;

  public Relationship(int entityId, SpecificAddress buddyAddress, RelationshipType type, String buddyNickname, String group)
  {
    mEntityId = entityId;
    mBuddyAddress = buddyAddress;
    mType = type;
    // A null nickname or group becomes empty at construction; setBuddyNickname stores its argument
    // as given.
    mBuddyNickname = buddyNickname == null ? "" : buddyNickname;
    mGroup = group == null ? "" : group;
  }

  @Override
  public int getEntityId()
  {
    return mEntityId;
  }

  public SpecificAddress getBuddyAddress()
  {
    return mBuddyAddress;
  }

  public RelationshipType getType()
  {
    return mType;
  }

  public boolean isType(RelationshipType type)
  {
    return mType == type;
  }

  public String getBuddyNickname()
  {
    return mBuddyNickname;
  }

  public String getGroup()
  {
    return mGroup;
  }

  void setType(RelationshipType type)
  {
    mType = type;
  }

  void setBuddyNickname(String buddyNickname)
  {
    mBuddyNickname = buddyNickname;
  }
}
