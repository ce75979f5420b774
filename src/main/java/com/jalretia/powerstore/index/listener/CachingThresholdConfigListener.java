/*
 * Config listener that relays each new Long caching threshold unchanged to
 * ProxyCachedHandler.updateCachingThreshold; it keeps no state of its own besides the injected
 * handler.
 */
package com.jalretia.powerstore.index.listener;

import com.google.inject.Inject;
import com.jalretia.config.ConfigListener;
import com.jalretia.powerstore.index.ProxyCachedHandler;

public class CachingThresholdConfigListener implements ConfigListener<Long>
{
  private ProxyCachedHandler mProxyCachedHandler;

  @Inject
  public CachingThresholdConfigListener(ProxyCachedHandler proxyCachedHandler)
  {
    mProxyCachedHandler = proxyCachedHandler;
  }

  @Override
  public void update(Long value)
  {
    mProxyCachedHandler.updateCachingThreshold(value);
  }
}
