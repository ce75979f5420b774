/*
 * Keeps one named map of HazelcastEntry values in memory and persists it to a JSON file. Each
 * store, delete or expire appends a record to mFile and then updates mLocalMap, while
 * loadFromStore replays the file into a fresh map and rewrites the file from it. mLocalMap is null
 * until loadFromStore runs, so that call must come first. All map access goes through the
 * reentrant mLock, which lets loadFromStore call writeStore while still holding it.
 * mBackupRequired marks changes since the last copy, and backup uses it to refresh the ".backup"
 * file that loadFromStore falls back to when the main file cannot be read.
 */
package com.jalretia.lib.hazelcast;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.hazelcast.query.Predicate;
import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.config.AttributeInstanceId;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerList;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Future;
import com.jalretia.lib.JSONReader;
import com.jalretia.lib.JSONWriter;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.DomainCOSMaxAccounts;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.s3.S3BucketConfiguration;
import com.jalretia.s3.S3StoreDescriptor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.Utils;

public class HazelcastStore
{
  private final String              mMapName;
  private final Lock                mLock;
  private final JSONReader          mJSONReader;
  private final File                mFile;
  private final JSONWriter          mJSONWriter;
  /**
   * Null until loadFromStore assigns it, and every other method dereferences it. Deleted entries
   * stay here as tombstones, while expired keys are removed.
   */
  private       Map<String, HazelcastEntry> mLocalMap;
  /**
   * Set after any successful write and cleared only by a backup copy that succeeds.
   */
  private       boolean             mBackupRequired;

  @Inject
  public HazelcastStore(
      final @Assisted File file,
      final @Assisted String mapName,
      final JSONWriter jsonWriter,
      final JSONReader jsonReader
  )
  {
    mFile = file;
    mJSONWriter = jsonWriter;
    mJSONReader = jsonReader;
    mMapName = mapName;
    mLock = new ReentrantLock();
    mBackupRequired = false;
  }

  public void delete(String key)
  {
    mLock.lock();
    try
    {
      // Unknown keys are ignored and nothing is written.
      if (mLocalMap.containsKey(key))
      {
        // A copy that keeps the original time is marked deleted, so if the append fails the entry
        // already in mLocalMap stays unchanged.
        HazelcastEntry entry = new HazelcastEntry(mLocalMap.get(key).getValue(), mLocalMap.get(key).getTime());
        entry.setDeleted();
        // sync waits for the append, and the map is updated only after it succeeds, so memory does
        // not get ahead of the file for this key.
        Future<WriteInfo, JSONWriter.JSONWriterError> future = mJSONWriter.append(mFile, key, entry).sync();
        if (!future.isSuccess())
        {
          ZELog.core.err(Utils.exceptionToString(future.cause()));
        }
        else
        {
          // The tombstone stays in the map, so getAllEvenDeleted and get with includeDeleted true
          // still return it.
          mLocalMap.put(key, entry);
          mBackupRequired = true;
        }
      }
    }
    catch (InterruptedException e)
    {
      // An interrupted wait is logged and the map is left as it was.
      ZELog.core.err(Utils.exceptionToString(e));
    }
    finally
    {
      mLock.unlock();
    }
  }

  /**
   * Returns a new map holding every entry, deleted ones included. It is built while holding
   * mLock.
   */
  public Map<String, HazelcastEntry> getAllEvenDeleted()
  {
    final Map<String, HazelcastEntry> returnMap = new HashMap<>();
    mLock.lock();
    try
    {
      // The entries are the same objects held in mLocalMap; only the returned map is new.
      for (String key : mLocalMap.keySet())
      {
        final HazelcastEntry entry = mLocalMap.get(key);
        returnMap.put(key, entry);
      }
    }
    finally
    {
      mLock.unlock();
    }
    return returnMap;
  }

  /**
   * Replaces any previous entry for k. v is put in the map only when the append succeeds;
   * otherwise the failure is only logged and the caller gets no signal.
   */
  public void store(String k, HazelcastEntry v)
  {
    mLock.lock();
    try
    {
      final Future<WriteInfo, JSONWriter.JSONWriterError> future = mJSONWriter.append(mFile, k, v).sync();
      if (!future.isSuccess())
      {
        ZELog.core.err(Utils.exceptionToString(future.cause()));
      }
      else
      {
        mLocalMap.put(k, v);
        mBackupRequired = true;
      }
    }
    catch (InterruptedException e)
    {
      ZELog.core.err(Utils.exceptionToString(e));
    }
    finally
    {
      mLock.unlock();
    }
  }

  /**
   * Also true for deleted entries, since tombstones stay in mLocalMap; expired keys are absent.
   */
  public boolean contains(String key)
  {
    mLock.lock();
    try
    {
      return mLocalMap.containsKey(key);
    }
    finally
    {
      mLock.unlock();
    }
  }

  /**
   * Throws KeyNotFoundError both for an absent key and for a deleted one when includeDeleted is
   * false. For example, a tombstoned key returns its entry with true and throws with false.
   */
  public HazelcastEntry get(String key, boolean includeDeleted) throws KeyNotFoundError
  {
    mLock.lock();
    try
    {
      if (mLocalMap.containsKey(key))
      {
        HazelcastEntry entry = mLocalMap.get(key);
        if (!entry.isDeleted() || includeDeleted)
        {
          return mLocalMap.get(key);
        }
      }
      throw new KeyNotFoundError(key);
    }
    finally
    {
      mLock.unlock();
    }
  }

  /**
   * Returns the live key view of mLocalMap, tombstoned keys included, not a copy.
   */
  public Set<String> loadAllKeys()
  {
    ZELog.core.info("Hazelcast load all keys");
    return mLocalMap.keySet();
  }

  public String getMapName()
  {
    return mMapName;
  }

  /**
   * Loads mLocalMap from mFile, falling back first to the .backup file and then to an empty map. A
   * missing main file simply starts empty.
   */
  protected void loadFromStore()
  {
    mLock.lock();
    try
    {
      try
      {
        // A missing file returns early, so the rewrite at the end is skipped and no file is
        // created here.
        if (!mFile.exists().syncAndGet())
        {
          mLocalMap = new HashMap<String, HazelcastEntry>();
          return;
        }
        loadFromStore(mFile);
      }
      catch (Exception loadFromStoreException)
      {
        // Any read or parse failure lands here. The bad file is renamed with a .corrupted suffix,
        // which keeps its contents after the rewrite below recreates mFile.
        ZELog.core.err(loadFromStoreException.getMessage());
        try
        {
          final Future<Void, VfsError> futureCopy = mFile.rename(mFile.getName() + ".corrupted").sync();
          if (!futureCopy.isSuccess())
          {
            throw futureCopy.cause();
          }
        }
        catch (Exception e)
        {
          // A failed rename is only logged, and loading continues with the backup.
          ZELog.core.err(Utils.exceptionToString(e));
        }
        try
        {
          // This is the same .backup name that backup() writes beside mFile.
          final File backup = mFile.getParent().resolveFile(mFile.getName() + ".backup");
          if (!backup.exists().syncAndGet())
          {
            mLocalMap = new HashMap<String, HazelcastEntry>();
          }
          else
          {
            loadFromStore(backup);
          }
        }
        catch (Throwable loadFromBackupException)
        {
          // If the backup cannot be read either, the store starts empty rather than failing.
          ZELog.core.err(loadFromBackupException.getMessage());
          mLocalMap = new HashMap<String, HazelcastEntry>();
        }
      }
      // Rewrites mFile from mLocalMap. Unlike the read errors above, a write failure here throws a
      // RuntimeException out of loadFromStore.
      writeStore(mLocalMap);
    }
    finally
    {
      mLock.unlock();
    }
  }

  private void loadFromStore(File file)
  {
    mLocalMap = readStore(file);
  }

  /**
   * Tests each entry with predicate.apply under mLock and copies the matches. The predicate
   * decides whether deleted entries count, as KeyPredicate does.
   */
  public Map<String, HazelcastEntry> query(Predicate predicate)
  {
    Map<String, HazelcastEntry> entries = new HashMap<>();
    mLock.lock();
    try
    {
      for (Map.Entry<String, HazelcastEntry> entry: mLocalMap.entrySet())
      {
        if (predicate.apply(entry))
        {
          entries.put(entry.getKey(), entry.getValue());
        }
      }
    }
    finally
    {
      mLock.unlock();
    }
    return entries;
  }

  /**
   * Unlike delete, this removes the key from memory after the append succeeds. readStore drops any
   * key whose latest record has expired set, so the key stays absent after a reload.
   */
  public void expire(String key)
  {
    mLock.lock();
    try
    {
      if (mLocalMap.containsKey(key))
      {
        HazelcastEntry entry = new HazelcastEntry(mLocalMap.get(key).getValue(), mLocalMap.get(key).getTime());
        entry.expire();
        final Future<WriteInfo, JSONWriter.JSONWriterError> future = mJSONWriter.append(mFile, key, entry).sync();
        if (!future.isSuccess())
        {
          ZELog.core.err(Utils.exceptionToString(future.cause()));
        }
        else
        {
          mLocalMap.remove(key);
          mBackupRequired = true;
        }
      }
    }
    catch (InterruptedException e)
    {
      ZELog.core.err(Utils.exceptionToString(e));
    }
    finally
    {
      mLock.unlock();
    }
  }

  /**
   * Replays the file's containers in order, each mapping keys to entry containers. A later record
   * for a key replaces an earlier one, and an expired record removes the key. Example: k→A, k→B,
   * k→expired leaves k absent; a further k→C restores k as C.
   */
  private Map<String, HazelcastEntry> readStore(File file)
  {
    ContainerList<Container> updateList;
    try
    {
      Future<ContainerList<Container>, JSONReader.JSONReaderError> futureReadStore = mJSONReader.read(file).sync();
      if (!futureReadStore.isSuccess())
      {
        // Read errors become RuntimeException so that the catch in loadFromStore switches to the
        // backup.
        throw new RuntimeException(futureReadStore.cause().getCause());
      }
      updateList = futureReadStore.get();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }

    Map<String, HazelcastEntry> map = new HashMap<>();

    for (Container updateMap : updateList)
    {
      for (String key : updateMap.keySet())
      {
        Container hazelcastEntry = updateMap.getContainer(key);
        if (!hazelcastEntry.optBoolean("expired", false))
        {
          HazelcastEntry entry;
          try
          {
            // The key is parsed as an AttributeInstanceId. Three attributes get their value
            // decoded into typed objects; all other keys keep the generic container form.
            if (Attribute.s3BucketConfigurations.equals(AttributeInstanceId.fromString(key).getAttribute()))
            {
              // The stored value is a list of containers, collected into a Set.
              Iterable<Container> rawValue = hazelcastEntry.getListContainer("value");
              Set<S3BucketConfiguration> value = new HashSet<>();
              for (Container container : rawValue)
              {
                value.add(S3BucketConfiguration.fromContainer(container));
              }
              entry = new HazelcastEntry(value,
                                         hazelcastEntry.getLong("time"),
                                         hazelcastEntry.optBoolean("deleted", false)
              );
            }
            else if (Attribute.s3Stores.equals(AttributeInstanceId.fromString(key).getAttribute()))
            {
              Iterable<Container> rawValue = hazelcastEntry.getListContainer("value");
              Set<S3StoreDescriptor> value = new HashSet<>();
              for (Container container : rawValue)
              {
                value.add(S3StoreDescriptor.fromContainer(container));
              }
              entry = new HazelcastEntry(value,
                                         hazelcastEntry.getLong("time"),
                                         hazelcastEntry.optBoolean("deleted", false)
              );
            }
            else if (Attribute.domainCOSMaxAccounts.equals(AttributeInstanceId.fromString(key)
                                                                              .getAttribute()))
            {
              // Here the value is a single container rather than a list.
              Container value = hazelcastEntry.getContainer("value");
              entry = new HazelcastEntry(
                      new DomainCOSMaxAccounts(value),
                      hazelcastEntry.getLong("time"),
                      hazelcastEntry.optBoolean("deleted", false)
              );
            }
            else
            {
              entry = new HazelcastEntry(hazelcastEntry);
            }
          }
          catch (Exception ignored)
          {
            // Any exception during key parsing or typed decoding falls back to the generic form,
            // so one bad record does not abort the load.
            entry = new HazelcastEntry(hazelcastEntry);
          }
          map.put(key, entry);
        }
        else
        {
          map.remove(key);
        }
      }
    }

    return map;
  }

  /**
   * Reenters mLock when called from loadFromStore. A failed rewrite throws, a write that reports
   * any bytes marks the file for backup, and an interrupted wait is only logged.
   */
  private void writeStore(Map<String, HazelcastEntry> localMap)
  {
    mLock.lock();
    try
    {
      final Future<WriteInfo, JSONWriter.JSONWriterError> futureWrite = mJSONWriter.rewrite(
          mFile, localMap).sync();
      if (!futureWrite.isSuccess())
      {
        throw new RuntimeException(futureWrite.cause());
      }
      if (futureWrite.getNow().getWrittenLength() > 0)
      {
        mBackupRequired = true;
      }
    }
    catch (InterruptedException e)
    {
      ZELog.core.err(Utils.exceptionToString(e));
    }
    finally
    {
      mLock.unlock();
    }
  }

  /**
   * Copies mFile over the .backup file only when something changed since the last successful copy,
   * removing the old backup first. Any failure is logged and leaves mBackupRequired set, so the
   * next call tries again.
   */
  public void backup()
  {
    mLock.lock();
    try
    {
      if (mBackupRequired && mFile.exists().syncAndGet())
      {
        File backup = mFile.getParent().resolveFile(mFile.getName() + ".backup");
        if (backup.exists().syncAndGet())
        {
          backup.remove().syncAndGet();
        }
        final Future<WriteInfo, VfsError> futureCopy = mFile.copy(backup).sync();
        if (!futureCopy.isSuccess())
        {
          throw futureCopy.cause();
        }
        mBackupRequired = false;
      }
    }
    catch (Throwable e)
    {
      ZELog.core.err("Local config store backup failed:\n" + Utils.exceptionToString(e));
    }
    finally
    {
      mLock.unlock();
    }
  }
}
