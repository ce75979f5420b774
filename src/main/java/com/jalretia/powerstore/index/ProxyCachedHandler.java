/*
 * Wraps the mime handler's text extraction in an in-memory cache keyed by the hex SHA-1 digest of
 * the source bytes, so identical content is extracted once. init reads the threshold and maximum
 * size from the local server's config and creates the cache, so it must run before any extraction.
 * Each extraction opens the DataSource's stream once to hash and measure it, then passes the same
 * DataSource to the delegate. Results are stored only for inputs longer than the threshold, and
 * the cache drops least recently used entries once its estimated size passes the maximum.
 */
package com.jalretia.powerstore.index;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.ServerConfig;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.activation.DataSource;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.index.Indexer;

@Singleton
public class ProxyCachedHandler implements Indexer
{
  private LRUCachedHashMap<String,String> mLRUmap;
  /**
   * Byte count an input must exceed to be cached; it is compared with the raw source length, not
   * with the extracted text.
   */
  private long cachingThreshold;
  private final TikaMimeHandler mTikaMimeHandler;
  private ConfigProvider mConfigProvider;
  private final Provisioning mProvisioning;

  @Inject
  public ProxyCachedHandler(TikaMimeHandler tikaMimeHandler, ConfigProvider configProvider, Provisioning provisioning)
  {
    mTikaMimeHandler = tikaMimeHandler;
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
  }

  public void init() {
    ServerConfig localServerConfig = mConfigProvider.getServerConfig(mProvisioning.getLocalServer());
    cachingThreshold =  localServerConfig.getIndexerCachingThreshold();
    long indexer_cache_max_size = localServerConfig.getIndexerCacheMaxSize();
    mLRUmap = new LRUCachedHashMap<>(indexer_cache_max_size);
    mTikaMimeHandler.init();
  }

  /**
   * Only the threshold changes; entries already cached stay.
   */
  public void updateCachingThreshold(long caching_threshold) {
    if (caching_threshold != cachingThreshold)
      cachingThreshold = caching_threshold;
  }
  /**
   * Lowering the maximum evicts nothing now; the size is checked again only on the next put.
   */
  public void updateCacheMaxSize(long indexer_cache_max_size) {
    mLRUmap.updateCacheMaxSize(indexer_cache_max_size);
  }

  public void clearCache() {
    mLRUmap.clear();
  }

  @Override
  public boolean canHandle(String lContentType, String lExt)
  {
    return mTikaMimeHandler.canHandle(lContentType,lExt);
  }

  @Override
  public String extractPlainText(DataSource lOriginalData, String lContentType, String lExt, String lDatafilename)
  {
      LengthAndDigest lengthAndDigest = null;
      try {
      lengthAndDigest = getSizeOfDataSourceAndCalculateDigest(lOriginalData);
      } catch (IOException lE) {
        ZELog.powerstore.crit(Utils.exceptionToString(lE));
        return "";
      }

      String digest = lengthAndDigest.digest;
      // One locked lookup, so an entry evicted by another thread reads as a miss.
      String text = mLRUmap.get(digest);
      if (text != null) {
        if (lDatafilename!= null && !lDatafilename.isEmpty()){
          ZELog.powerstore.debug("Jalretia indexing extractPlainText of: "+lDatafilename+"[cache hit]");
        }
      } else {
        if (lDatafilename!= null && !lDatafilename.isEmpty()){
          ZELog.powerstore.info("Jalretia indexing extractPlainText of: "+lDatafilename+"[cache miss]");
        }
        text = mTikaMimeHandler.extractPlainText(lOriginalData, lContentType, lExt, lDatafilename);
        // Example: with a threshold of 1024, a 1024-byte input is extracted on every call, while a
        // 1025-byte input is cached after its first extraction.
        if (lengthAndDigest.length > cachingThreshold ) {
          mLRUmap.put(digest, text);
        }
      }

      return text;
  }

  LengthAndDigest getSizeOfDataSourceAndCalculateDigest(DataSource lDataSource)
    throws IOException
  {
    long length = 0;
    String digest = null;
    InputStream inputStream = null;
    // length sums the bytes each read actually returns, so short reads in the 64 KiB loop are
    // counted correctly.
    int bufSize = 64 * 1024;
    byte[] buffer = new byte[bufSize];
    try
    {
      inputStream = lDataSource.getInputStream();
      MessageDigest md = null;
      try {
        md = MessageDigest.getInstance("SHA1");
      } catch (NoSuchAlgorithmException lE) {
        // A missing algorithm surfaces as an unchecked exception, not as the declared IOException.
        throw new RuntimeException(lE);
      }
      int lengthRead;
      while ((lengthRead = inputStream.read(buffer, 0, bufSize)) != -1)
      {
        md.update(buffer,0,lengthRead);
        length += lengthRead;
      }
      byte[] digestBytes = md.digest();
      digest = Hex.encodeHexString(digestBytes);
    }
    finally
    {
      // Runs whether hashing succeeds or not; errors from reading still propagate to the caller.
      IOUtils.closeQuietly(inputStream);
    }
    return new LengthAndDigest(length,digest);
  }

  @VisibleForTesting
  boolean isCached(String lDigest) {
    return mLRUmap.containsKey(lDigest);
  }


  /**
   * Keeps keys in arrayList in recency order, oldest first, next to map. Every public method
   * except the constructor and updateCacheMaxSize takes the lock, so extractions can share one
   * instance.
   */
  class LRUCachedHashMap<K,V> {

    final Lock lock = new ReentrantLock();
    private HashMap<K,V> map;
    private ArrayList<K> arrayList;
    private long cacheMaxSize;

    public LRUCachedHashMap(long cacheMaxSize)
    {
      this.cacheMaxSize = cacheMaxSize;
      this.arrayList = new ArrayList<K>();
      this.map = new HashMap<K,V>();
    }

    public void updateCacheMaxSize(long indexer_cache_max_size) {
      cacheMaxSize = indexer_cache_max_size;
    }

    public void put(K lKey, V lText)
    {
      lock.lock();
      try {
        map.put(lKey,lText);
        // Two threads that both missed put the same key; it stays in the list once.
        arrayList.remove(lKey);
        arrayList.add(lKey);
        long cacheSize = calcSize();
        // Evicts from the head until the estimate fits; the entry just added is evicted too if it
        // alone exceeds the maximum.
        while (cacheSize > cacheMaxSize) {
          K firstKey = arrayList.get(0);
          arrayList.remove(firstKey);
          map.remove(firstKey);
          cacheSize = calcSize();;
        }
      } finally {
        lock.unlock();
      }
    }

    public V get(K lKey)
    {
      lock.lock();
      try {
        // Moving the key to the end marks it most recently used; a missing key is not added.
        V value = map.get(lKey);
        if (value != null) {
          arrayList.remove(lKey);
          arrayList.add(lKey);
        }
        return value;
      } finally {
        lock.unlock();
      }
    }

    /**
     * Reads the recency list, which holds the same keys as the map, and unlike get leaves the
     * order unchanged.
     */
    public boolean containsKey(K lKey)
    {
      lock.lock();
      try {
        return arrayList.contains(lKey);
      } finally {
        lock.unlock();
      }
    }

    /**
     * Keys and values must be Strings or the casts throw. Example: one entry with a 40-char key
     * and 100-char text gives (36+80) from the map key, 36+200 for the value, and another 36+80
     * from arrayList, 468 in all.
     */
    private long calcSize(){ //Not exact but gives an indication
      long ret = 0;
      Iterator<Map.Entry<K,V>> it = map.entrySet().iterator();
      while( it.hasNext() ) {
        Map.Entry e = (Map.Entry)it.next();
        ret += stringSize( (String)e.getKey());
        ret += stringSize( (String)e.getValue());
      }
      Iterator<K> itKeys = arrayList.iterator();
      while(itKeys.hasNext()) {
        String key = (String)itKeys.next();
        ret += stringSize(key);
      }
      return ret;
    }

    private long stringSize(String str){
      return 36 + str.length() * 2;
    }

    public void clear()
    {
      lock.lock();
      try {
        arrayList.clear();
        map.clear();
      } finally {
        lock.unlock();
      }
    }
  }

  /**
   * Result of one pass over a source: its byte count and lowercase hex digest.
   */
  class LengthAndDigest {
    public LengthAndDigest(long lLength, String lDigest)
    {
      length = lLength;
      digest = lDigest;
    }

    public long length;
    public String digest;
  }
}
