/*
 * Service that ties the ConfigListenerManager to configuration changes on the cluster: start
 * registers the manager as a listener on the Hazelcast map named by MAP through
 * HazelcastServiceAccessor, and stop uses the key returned by that call to unregister it. start
 * must run before stop for anything to be unregistered.
 */
package com.jalretia.powerstore.index.listener;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.config.ConfigListenerManager;
import com.jalretia.lib.hazelcast.HazelcastServiceAccessor;
import com.jalretia.lib.switches.Service;

import java.util.concurrent.atomic.AtomicReference;

@Singleton
public class ConfigListenerService implements Service
{
  private HazelcastServiceAccessor mHazelcastServiceAccessor;
  private ConfigListenerManager mConfigListenerManager;
  private static final String MAP = "jalretia";
  /**
   * Stays null until start succeeds; it holds the key needed to unregister from the "jalretia" map.
   */
  private AtomicReference<String> mListenerKey = null;

  @Inject
  public ConfigListenerService(
    final HazelcastServiceAccessor hazelcastServiceAccessor,
    final ConfigListenerManager configListenerManager
  )
  {
    mHazelcastServiceAccessor = hazelcastServiceAccessor;
    mConfigListenerManager = configListenerManager;
  }

  @Override
  public void start() throws ServiceStartException
  {
    mListenerKey = mHazelcastServiceAccessor.registerListener(mConfigListenerManager, MAP);
  }

  @Override
  public void stop()
  {
    // The null check makes stop do nothing when start never ran or threw before the key was
    // assigned.
    if (mListenerKey != null) {
      mHazelcastServiceAccessor.unregisterListener(mListenerKey, MAP);
    }
  }
}
