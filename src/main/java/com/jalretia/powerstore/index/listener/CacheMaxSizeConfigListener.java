/*
 * Config listener that forwards each new Long value for the cache maximum size straight to
 * ProxyCachedHandler.updateCacheMaxSize, with no validation or conversion here, so any range
 * checks belong to the handler.
 */
package com.jalretia.powerstore.index.listener;

import com.google.inject.Inject;
import com.jalretia.config.ConfigListener;
import com.jalretia.powerstore.index.ProxyCachedHandler;

public class CacheMaxSizeConfigListener implements ConfigListener<Long>
{
  private final ProxyCachedHandler mProxyCachedHandler;

  @Inject
  public CacheMaxSizeConfigListener(ProxyCachedHandler proxyCachedHandler)
  {
    mProxyCachedHandler = proxyCachedHandler;
  }

  @Override
  public void update(Long value)
  {
    mProxyCachedHandler.updateCacheMaxSize(value);
  }
}
