/*
 * Identifies one attribute on one configuration object, and converts that identity to and from a
 * slash-separated key. The object part is an ObjectId made of a type and a name. fromString builds
 * an id from a key, and equals and hashCode compare both parts, so ids can serve as map keys.
 */
package com.jalretia.config;

import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.ObjectId;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AttributeInstanceId
{
  private final @NotNull ObjectId mObjectId;
  private final @NotNull Attribute mAttribute;

  public AttributeInstanceId(@NotNull ConfigType objectType, @NotNull String objectName, @NotNull Attribute attribute) {
    this(new ObjectId(objectType,objectName),attribute);
  }

  public AttributeInstanceId(@NotNull ObjectId objectId, @NotNull Attribute attribute) {
    mObjectId = objectId;
    mAttribute = attribute;
  }

  public Attribute getAttribute() {
    return mAttribute;
  }

  public ObjectId getObjectId() {
    return mObjectId;
  }

  /**
   * StringUtils.split drops empty tokens, so "global//x" gives two parts. A global key needs
   * exactly two parts, e.g. "global/attr", and gets an empty object name. Any other type needs
   * three parts, e.g. "account/name/attr". Every other shape throws.
   */
  public static AttributeInstanceId fromString(String key) {
    String[] parts = StringUtils.split(key,"/");

    if(parts.length > 1) {
      ConfigType objectType = ConfigType.valueOf(parts[0]);

      if(parts.length == 2 && ConfigType.global.equals(objectType)) {
        return new AttributeInstanceId(new ObjectId(objectType,""),Attribute.valueOf(parts[1]));
      }

      if(parts.length == 3 && !ConfigType.global.equals(objectType)) {
        return new AttributeInstanceId(new ObjectId(objectType,parts[1]),Attribute.valueOf(parts[2]));
      }
    }

    throw new RuntimeException("Invalid AttributeInstanceId "+key);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    AttributeInstanceId that = (AttributeInstanceId) o;

    if (!mObjectId.equals(that.mObjectId)) {
      return false;
    }
    // The attribute is compared by identity, while the object id goes through its own equals.
    return mAttribute == that.mAttribute;
  }

  @Override
  public int hashCode() {
    int result = mObjectId.hashCode();
    result = 31 * result + mAttribute.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return mObjectId.toString()+'/'+mAttribute.toString();
  }
}
