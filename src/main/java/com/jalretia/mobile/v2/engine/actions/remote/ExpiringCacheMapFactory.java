/*
 * Builds an ExpiringCacheMap for a given purge interval, so callers can supply their own map.
 */
package com.jalretia.mobile.v2.engine.actions.remote;

import com.jalretia.utils.ExpiringCacheMap;

public interface ExpiringCacheMapFactory {

  ExpiringCacheMap create(long purgeInterval);

}
