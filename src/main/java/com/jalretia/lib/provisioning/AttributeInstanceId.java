/*
 * Identifies one attribute on one configuration object by pairing an ObjectId with an Attribute.
 * Equality and hashing use both parts, and toString joins the ObjectId's string form and the
 * attribute name with "/". fromString parses the slash-separated form back, as the
 * delegated-config predicate does with Hazelcast map keys.
 */
package com.jalretia.lib.provisioning;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AttributeInstanceId {
    private final ObjectId   mObjectId;
    private final Attribute mAttribute;

    public AttributeInstanceId(
        @NotNull ConfigType configType,
        @NotNull String id,
        @NotNull Attribute attribute) {
        this(new ObjectId(configType, id), attribute);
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

    public static AttributeInstanceId fromString(String str)
    {
        // StringUtils.split drops empty tokens, so a doubled slash counts as one separator and
        // "global//debranded" still yields two parts.
        String[] parts = StringUtils.split(str, "/");

        // Accepted shapes are "global/attr", which gives an empty id, and "type/id/attr" for any
        // other type; for example "account/abc/debranded" gives ObjectId(account, "abc") with
        // debranded. Unknown type or attribute names make valueOf throw IllegalArgumentException,
        // and every other shape reaches the RuntimeException at the end.
        if(parts.length > 1)
        {
            ConfigType configType = ConfigType.valueOf(parts[0]);

            if(parts.length == 2 && ConfigType.global.equals(configType))
            {
                return new AttributeInstanceId(
                    new ObjectId(configType, ""),
                    Attribute.valueOf(parts[1])
                );

            } else if(parts.length == 3 && !ConfigType.global.equals(configType))
            {
                return new AttributeInstanceId(
                    new ObjectId(configType, parts[1]),
                    Attribute.valueOf(parts[2])
                );
            }
        }
        throw new RuntimeException("Invalid AttributeInstanceId "+str);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}

        AttributeInstanceId that = (AttributeInstanceId) o;

        if (!mObjectId.equals(that.mObjectId)) {return false;}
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
        return mObjectId.toString() + '/' + mAttribute.toString();
    }


    public Collection<ConfigType> getHierarchy(){
        return mAttribute.getHierarchy();
    }
}
