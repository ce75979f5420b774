/*
 * Reads, writes, deletes and locks the attribute entries of one object in a Hazelcast map. Each
 * entry key is the object's id, a slash and the attribute key. Values are stored wrapped in
 * HazelcastEntry with the clock's current time, and missing entries read as null.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.hazelcast.HazelcastEntry;
import com.jalretia.lib.hazelcast.HazelcastServiceAccessor;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.lib.Clock;

public class HazelcastObjectAccessor
    implements AttributeReader, AttributeWriter, AttributeLocker
{
  private static final String mHazelcastMap = "jalretia";
  private final HazelcastServiceAccessor mHazelcastServiceAccessor;
  private final ObjectIdAccessor mObjectIdAccessor;
  private final Clock mClock;

  public HazelcastObjectAccessor(
      HazelcastServiceAccessor hazelcastServiceAccessor,
      Clock clock,
      ObjectIdAccessor objectIdAccessor)
  {
    mHazelcastServiceAccessor = hazelcastServiceAccessor;
    mObjectIdAccessor = objectIdAccessor;
    mClock = clock;
  }

  @NotNull @Override
  public ObjectId getId()
  {
    return mObjectIdAccessor.getId();
  }

  private String createKey(String attributeKey)
  {
    // The object id is fetched again on each call, so the prefix follows whatever the
    // ObjectIdAccessor returns at that moment.
    return mObjectIdAccessor.getId() + "/" + attributeKey;
  }

  @Override
  public void lockEntry(String attributeKey)
  {
    // The attribute key is passed to the service unchanged, without the object id prefix that the
    // other methods add.
    mHazelcastServiceAccessor.lock(mHazelcastMap, attributeKey);
  }

  @Override
  public void unlockEntry(String attributeKey)
  {
    mHazelcastServiceAccessor.unlock(mHazelcastMap, attributeKey);
  }

  @Override
  public void setEntry(String attributeKey, Object value)
  {
    HazelcastEntry entry;
    // A value that is already a HazelcastEntry is stored as it is and keeps its own timestamp; any
    // other value is wrapped with the current time.
    if(value instanceof HazelcastEntry)
    {
      entry = (HazelcastEntry)value;
    }
    else
    {
      entry = new HazelcastEntry(value, mClock.now() );
    }
    mHazelcastServiceAccessor.set(mHazelcastMap, createKey(attributeKey),
        entry);
  }

  @Override
  public boolean delete(String attributeKey)
  {
    try
    {
      mHazelcastServiceAccessor.delete(mHazelcastMap, createKey(attributeKey));
      return true;
    }
    catch(KeyNotFoundError keyNotFoundError)
    {
      // A missing key is reported as false instead of passing KeyNotFoundError on to the caller.
      return false;
    }
  }

  @Override
  @Nullable
  public Object getEntry(String attributeKey)
  {
    return mHazelcastServiceAccessor.getNullable(mHazelcastMap,
        createKey(attributeKey));
  }

  @Nullable
  @Override
  public Object getEntryNotInherited(String key)
  {
    // Delegates to getEntry, so both methods return the same stored value for a key.
    return getEntry(key);
  }

  @Override
  public List<Config> createConfig(ConfigProvider configProvider)
  {
    // Always a one-element list holding the config that the provider returns for this object's id.
    return Collections.singletonList(configProvider.getConfig(mObjectIdAccessor.getId()));
  }
}
