/*
 * Wraps a stored value with a timestamp and deleted and expired flags for Hazelcast maps. It can
 * be built from JSON, from a Container or map, or from a raw value. getContainer turns it back
 * into a map-based Container that the map constructor can read. The timestamp decides which copy
 * wins in HazelcastEntryMergePolicy. For that reason, setDeleted and expire stamp the current
 * time, so a tombstone or expiry counts as the newest change.
 */
package com.jalretia.lib.hazelcast;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeInstanceId;
import com.jalretia.lib.provisioning.DomainCOSMaxAccounts;
import com.jalretia.s3.S3BucketConfiguration;
import com.jalretia.s3.S3StoreDescriptor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HazelcastEntry implements Serializable {

    /**
     * The key is parsed as an AttributeInstanceId, and its attribute chooses how "value" is turned
     * into a Java object. The two S3 attributes expect a JSON array of containers, each one
     * converted into a Set. domainCOSMaxAccounts expects a JSON object.
     */
    public HazelcastEntry(String key, JSONObject jsonObject) {
        Object value = jsonObject.opt("value");
        if(Attribute.s3BucketConfigurations.equals(AttributeInstanceId.fromString(key).getAttribute()) ) {
            ContainerListContainer buildContainerList = (ContainerListContainer) ZEUtils.buildContainerList((JSONArray) value);
            Set<S3BucketConfiguration> list = new HashSet<S3BucketConfiguration>();
            for (Container aBuildContainerList : buildContainerList) {
                list.add(S3BucketConfiguration.fromContainer(aBuildContainerList));
            }
            mValue = list;
        }
        else if(Attribute.s3Stores.equals(AttributeInstanceId.fromString(key).getAttribute()) ) {
            ContainerListContainer buildContainerList = (ContainerListContainer) ZEUtils.buildContainerList((JSONArray) value);
            Set<S3StoreDescriptor> list = new HashSet<S3StoreDescriptor>();
            for (Container aBuildContainerList : buildContainerList) {
                list.add(S3StoreDescriptor.fromContainer(aBuildContainerList));
            }
            mValue = list;
        }
        else if(Attribute.domainCOSMaxAccounts.equals(AttributeInstanceId.fromString(key).getAttribute()) ) {
            mValue = new DomainCOSMaxAccounts(ZEUtils.buildContainer((JSONObject) value));
        }
        else if(value instanceof Integer){
            mValue = ((Integer)value).longValue();
        }
        else {
            mValue = value;
        }
        mTime = jsonObject.optLong("time");
        // Missing "deleted" or "expired" keys default to false.
        mDeleted = jsonObject.optBoolean("deleted", false);
        mExpired = jsonObject.optBoolean("expired", false);
    }

    public HazelcastEntry(Container container)
    {
        this(container.getPrivateMap());
    }

    /**
     * "time" must be present and hold a Long, because the cast is unboxed into a long field and a
     * missing value throws. "deleted" and "expired" may be Boolean or String. A String goes
     * through Boolean.valueOf, so "TRUE" gives true and "yes" gives false. An absent key leaves
     * the flag false.
     */
    public HazelcastEntry(Map<String, Object> map)
    {
        mValue = map.get("value");
        mTime = (Long) map.get("time");
        if(map.containsKey("deleted"))
        {
            Object deleted = map.get("deleted");
            if(deleted instanceof Boolean)
                mDeleted = (Boolean)deleted;
            else
                mDeleted = Boolean.valueOf((String) map.get("deleted"));
        }

        if(map.containsKey("expired"))
        {
            Object expired = map.get("expired");
            if(expired instanceof Boolean)
                mExpired = (Boolean)expired;
            else
                mExpired = Boolean.valueOf((String) map.get("expired"));
        }
    }

    @VisibleForTesting
    public HazelcastEntry(Object aValue) {
        this(aValue, 0L);
    }

    public HazelcastEntry(Object aValue, long aTime) {
        this(aValue, aTime, false);
    }

    public HazelcastEntry(Object aValue, long aTime, boolean isDeleted)
    {
        mTime = aTime;
        mValue = aValue;
        mDeleted = isDeleted;
    }

    public Object getValue() {
        return mValue;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    /**
     * Marks the entry as a tombstone and sets the time to now. In a merge it then beats older live
     * copies of the same key.
     */
    public void setDeleted()
    {
        mDeleted = true;
        mTime = System.currentTimeMillis();
    }

    @VisibleForTesting
    public void setDeleted(long time)
    {
        mDeleted = true;
        mTime = time;
    }

    public boolean isDeleted()
    {
        return mDeleted;
    }

    public void expire()
    {
        // Like setDeleted, this takes the current time, so the expiry wins a merge against older
        // copies.
        mExpired = true;
        mTime = System.currentTimeMillis();
    }

    public boolean isExpired()
    {
        return mExpired;
    }

    @Override
    public boolean equals(Object aO) {
        if (!(aO instanceof HazelcastEntry))
            return false;
        HazelcastEntry that = (HazelcastEntry) aO;
        return (that.getValue().equals(this.getValue())
                && (that.getTime() == this.getTime())
                && (that.isDeleted() == this.isDeleted())
                && (that.isExpired() == this.isExpired()));
    }

    @Override
    public int hashCode() {
        int result = mValue != null ? mValue.hashCode() : 0;
        // This folds the 64-bit time into an int the same way Long.hashCode does: the high half is
        // XORed into the low half.
        result = 31 * result + (int) (mTime ^ (mTime >>> 32));
        result = 31 * result + (mDeleted ? 1 : 0);
        result = 31 * result + (mExpired ? 1 : 0);
        return result;
    }

    public Container getContainer()
    {
        HashMap<String, Object> internalMap = new HashMap<String, Object>();
        internalMap.put("value", mValue);
        // The time is stored boxed as a Long, which is what the map constructor's cast expects.
        internalMap.put("time", mTime);
        // The flags are written only when true. The map constructor reads an absent flag as false,
        // so the round trip keeps the flags the same.
        if(mDeleted)
            internalMap.put("deleted", true);
        if(mExpired)
            internalMap.put("expired", true);
        return ZEUtils.buildContainer(internalMap);
    }

    private final Object mValue;
    private long mTime;
    private boolean mDeleted = false;
    private boolean mExpired = false;

    /**
     * The fixed UID keeps Java serialization streams readable across compatible class changes.
     * Changing it makes entries serialized earlier fail with InvalidClassException.
     */
    static final long serialVersionUID = 1;
}
