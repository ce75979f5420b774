package com.jalretia.lib.hazelcast;

import com.google.inject.Inject;
import com.jalretia.config.services.ConfigModuleSwitchesImpl;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.switches.ServiceSwitch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Hazelcast status provider
 */

public class HazelcastStatus
{
  private static final String HAZELCAST_SERVICE_NAME = "hazelcast";

  private final ConfigModuleSwitchesImpl mConfigModuleSwitches;
  private final HazelcastServiceAccessor mHazelcastServiceAccessor;
  private final ConfigAccessor           mConfigAccessor;

  @Inject
  public HazelcastStatus(
      final ConfigModuleSwitchesImpl configModuleSwitches,
      final HazelcastServiceAccessor hazelcastServiceAccessor,
      final ConfigAccessor configAccessor)
  {
    mConfigModuleSwitches = configModuleSwitches;
    mHazelcastServiceAccessor = hazelcastServiceAccessor;
    mConfigAccessor = configAccessor;
  }

  /**
   * @return true if the Hazelcast service switch is on, false otherwise
   */
  public boolean isRunning()
  {
    boolean running = false;
    for (ServiceSwitch serviceSwitch : mConfigModuleSwitches.getSwitches())
    {
      if (serviceSwitch.name().equals(HAZELCAST_SERVICE_NAME) && serviceSwitch.isOn())
      {
        running = true;
        break;
      }
    }
    return running;
  }

  /**
   * @return a {@code Collection} with all the nodes which cluster can connect to
   */
  public Collection<String> getReachableNodes()
  {
    return getNodes(true);
  }

  /**
   * @return a {@code Collection} with all the nodes which cluster can't connect to
   */
  public Collection<String> getUnreachableNodes()
  {
    return getNodes(false);
  }

  private Collection<String> getNodes(boolean reachable)
  {
    List<String> nodes = new ArrayList<>();
    for (String server : mConfigAccessor.getServerList())
    {
      if (mHazelcastServiceAccessor.isNodeReachable(server) == reachable)
      {
        nodes.add(server);
      }
    }
    return nodes;
  }

  public int getSize()
  {
    return mHazelcastServiceAccessor.getAllEntriesEvenDeleted("jalretia").size();
  }
}
