/*
 * Forwards each new value of the local store cache size attribute to the local store cache as its
 * maximum size.
 */
package com.jalretia.powerstore.services;

import com.google.inject.Inject;
import com.jalretia.config.ConfigListener;
import com.jalretia.powerstore.LocalStoreCache;

public class LocalStoreMaxCacheSizeConfigListener implements ConfigListener<Long>
{
  private final LocalStoreCache mLocalStoreCache;

  @Inject
  public LocalStoreMaxCacheSizeConfigListener(
    LocalStoreCache localStoreCache)
  {
    mLocalStoreCache = localStoreCache;
  }

  @Override
  public void update(Long value)
  {
    // The boxed value is handed over unchecked.
    mLocalStoreCache.setCacheMaxSize(value);
  }
}
