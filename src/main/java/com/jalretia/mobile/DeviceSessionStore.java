/*
 * Read-only view of per-device mobile sync data kept in a mailbox config entry under KEY_METADATA.
 * The constructor loads that entry once into a Metadata map. Each device id is a key holding its
 * serialized sync state, and derived keys with the previous, cache and last-seen suffixes hold the
 * matching extra data. The load methods deserialize the value for a key and fall back to an empty
 * map when the key is absent or the data cannot be read.
 */
package com.jalretia.mobile;

import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.log.ZELog;
import com.jalretia.utils.MapSerializer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Metadata;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

@Deprecated
public class DeviceSessionStore
{
  private final DatabaseAccessor mDatabaseAccessor;
  private       Mailbox          mMbox;
  private final Account          mAccount;
  private       Metadata         mMetadata;
  private final MapSerializer<String, SyncState> mSyncStateSerializer = new MapSerializer<String, SyncState>();
  private final MapSerializer<String, Object> mCacheSerializer = new MapSerializer<String, Object>();

  public static final String KEY_METADATA = "ZxMobile";
  private static final String PREVIOUS_SUFFIX = "_previous";
  private static final String CACHE_SUFFIX = "_cache";

  public static final String LAST_SEEN_SUFFIX = "_last_seen";
  public static final long   MAX_METADATA_SIZE               = 0x00FFFFFF;

  public DeviceSessionStore(Mailbox mbox)
    throws ZimbraException
  {
    mMbox = mbox;
    mAccount = mbox.getAccount();
    mDatabaseAccessor = null;

    try
    {
      mMetadata = new Metadata(mbox.rawGetConfig(KEY_METADATA));
    }
    catch(Exception e)
    {
      // A failed read is only logged; the store then starts from empty metadata instead of failing
      // construction.
      ZELog.mobile.warn("Unable to retrieve mobile synchronization status for user " + mAccount.getName() + ": " + Utils.exceptionToString(e));
      mMetadata = null;
    }

    if(mMetadata == null) {
      mMetadata = new Metadata();
    }
  }


  public LinkedList<String> getDeviceIdList()
  {
    // Works on a copy of the key set, so removing entries below leaves the stored metadata
    // untouched.
    LinkedList<String> deviceIds = new LinkedList<String>(mMetadata.asMap().keySet());
    Iterator<String> i = deviceIds.iterator();
    String key;
    while (i.hasNext()) {
      key = i.next();
      // Drops empty keys, keys with any of the three suffixes, and two fixed keys, leaving only
      // device ids; a device "abc" stored with "abc_cache" and "abc_last_seen" yields just "abc".
      if (key == null || key.isEmpty() || key.endsWith(CACHE_SUFFIX) ||
          key.endsWith(LAST_SEEN_SUFFIX) || key.endsWith(PREVIOUS_SUFFIX) ||
          key.equals("last_seen") || key.equals("jalretia_mobile_password") ) {
        i.remove();
      }
    }
    return deviceIds;
  }

  public HashMap<String, SyncState> loadSyncState(String deviceId)
  {
    // Declared outside the try so the raw data can be logged at debug level when deserialization
    // fails.
    String data = "";
    try
    {
      if(mMetadata.containsKey(deviceId))
      {
        data = mMetadata.get(deviceId);
        return mSyncStateSerializer.deserialize(data);
      }
    }
    catch(Exception e) {
      ZELog.mobile.err(mAccount, "Unable to load previous sync state: " + Utils.exceptionToString(e));
      ZELog.mobile.debug("DeviceId: " + deviceId + " Data: " + data);
    }

    return new HashMap<String, SyncState>();
  }

  public HashMap<String, SyncState> loadPreviousSyncState(String deviceId)
  {
    try
    {
      String key = deviceId + PREVIOUS_SUFFIX;
      if(mMetadata.containsKey(key))
      {
        String data = mMetadata.get(key);
        return mSyncStateSerializer.deserialize(data);
      }
    }
    catch(Exception e) {
      ZELog.mobile.err(mAccount, "Unable to load previous sync state: " + Utils.exceptionToString(e));
    }

    return new HashMap<String, SyncState>();
  }

  public HashMap<String, Object>   loadCache(String deviceId)
  {
    try
    {
      String key = deviceId + CACHE_SUFFIX;
      if(mMetadata.containsKey(key))
      {
        String  data = mMetadata.get(key);
        return mCacheSerializer.deserialize(data);
      }
    }
    catch(Exception e) {
      ZELog.mobile.err(mAccount, "Unable to load cache data: " + Utils.exceptionToString(e));
    }
    return new HashMap<String, Object>();
  }

  public long getLastSeen(String deviceId)
  {
    // Returns 0 when no last-seen value was stored for the device.
    return mMetadata.getLong(deviceId + LAST_SEEN_SUFFIX, 0);
  }
}
