/*
 * A status whose number is its row id in the store, so it can be written and looked up again; its
 * type and text are fixed when it is built.
 */
package com.jalretia.newchat.status;

import com.jalretia.newchat.db.PersistentEntity;

/**
 * A status with its own text, stored in the Status table under its row id.
 */
public class CustomStatus extends AbstractStatus implements PersistentEntity
{
  private final int        mEntityId;
  private final StatusType mType;
  private final String     mText;

  public CustomStatus(int entityId, StatusType type, String text)
  {
    mEntityId = entityId;
    mType = type;
    mText = text;
  }

  @Override
  public int getEntityId()
  {
    return mEntityId;
  }

  @Override
  public StatusId getId()
  {
    // A new StatusId on every call; callers must compare ids with equals, which goes by the number
    // alone.
    return new StatusId(mEntityId);
  }

  @Override
  public StatusType getType()
  {
    return mType;
  }

  @Override
  public String getText()
  {
    return mText;
  }

  @Override
  public boolean canBeStored()
  {
    // Always true, unlike FixedStatus, which is never stored.
    return true;
  }
}
