/*
 * Identifies a provisioned object by its config type plus an id. Its text form is "type/id", which
 * fromString parses back. Equality and hashing cover both parts, so instances work as map keys.
 */
package com.jalretia.lib.provisioning;

public class ObjectId
{
  final private ConfigType mConfigType;
  final private String mId;

  public ObjectId(ConfigType configType, String id)
  {
    mConfigType = configType;
    mId = id;
  }

  public ConfigType getConfigType()
  {
    return mConfigType;
  }

  public String getId()
  {
    return mId;
  }

  @Override
  public String toString() {
    return mConfigType + "/" + mId;
  }

  /**
   * Splitting on "/" must give exactly two parts, so "server/abc" yields (server, abc). An id
   * containing "/" throws, and so does "server/", because split drops the trailing empty part. An
   * unknown type name makes ConfigType.valueOf throw instead.
   */
  public static ObjectId fromString(String hazelcastKey) {
    String[] splitId = hazelcastKey.split("/");
    if (splitId.length == 2) {
      return new ObjectId(ConfigType.valueOf(splitId[0]), splitId[1]);
    }
    throw new RuntimeException("Invalid ObjectId: " + hazelcastKey);
  }

  @Override public boolean equals(Object o)
  {
    if(this == o)
    {
      return true;
    }
    if(o == null || getClass() != o.getClass())
    {
      return false;
    }

    ObjectId objectId = (ObjectId) o;

    if(mConfigType != objectId.mConfigType)
    {
      return false;
    }
    return mId != null ? mId.equals(objectId.mId) : objectId.mId == null;
  }

  @Override public int hashCode()
  {
    int result = mConfigType != null ? mConfigType.hashCode() : 0;
    result = 31 * result + (mId != null ? mId.hashCode() : 0);
    return result;
  }

}
