/*
 * Immutable record of one folder change, built by Jackson through the annotated constructor and
 * compared by value. Because equals and hashCode cover all four fields, two changes differing only
 * in name count as different, and identical ones collapse into one in a set.
 */
package com.jalretia.mobile.v2.as.events.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A folder added, updated or deleted since the last FolderSync. Sent between servers as JSON.
 */
public class CollectionChange
{
  private final String         mId;
  private final String         mName;
  private final String         mParentId;
  private final CollectionType mCollectionType;

  @JsonCreator
  public CollectionChange(
    @JsonProperty("id") String id,
    @JsonProperty("name") String name,
    @JsonProperty("parentId") String parentId,
    @JsonProperty("collectionType") CollectionType collectionType
  )
  {
    mId = id;
    mName = name;
    mParentId = parentId;
    mCollectionType = collectionType;
  }

  public String getId()
  {
    return mId;
  }

  public String getName()
  {
    return mName;
  }

  public String getParentId()
  {
    return mParentId;
  }

  public CollectionType getCollectionType()
  {
    return mCollectionType;
  }

  @Override
  public boolean equals(Object o)
  {
    if( this == o )
    {
      return true;
    }
    if( o == null || getClass() != o.getClass() )
    {
      return false;
    }
    CollectionChange that = (CollectionChange) o;
    // Only mId is called directly, so this object's id must be non-null. Name and parent may be
    // null because Objects.equals handles that, and the enum type is compared by identity with ==.
    return mId.equals(that.mId) && Objects.equals(mName, that.mName) && Objects.equals(mParentId, that.mParentId)
      && mCollectionType == that.mCollectionType;
  }

  @Override
  public int hashCode()
  {
    // Combines the same four fields as equals with a factor of 31, so equal changes hash alike.
    // For id "a" with the rest null, the result is 97 × 31³ = 2,889,727.
    int result = mId.hashCode();
    result = 31 * result + Objects.hashCode(mName);
    result = 31 * result + Objects.hashCode(mParentId);
    result = 31 * result + (mCollectionType != null ? mCollectionType.hashCode() : 0);
    return result;
  }
}
