/*
 * Builds one Container per server known to provisioning by converting each server's attribute map
 * with ZEUtils.buildContainer. getContainers turns any ZimbraException into an empty list, so
 * callers never see the failure.
 */
package com.jalretia.backup.v2.zimbrastore;

import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.exceptions.ZimbraException;

public class ZimbraStoreServerConfigurationContainer implements ZimbraStoreContainer {

  private final Provisioning mProvisioning;

  public ZimbraStoreServerConfigurationContainer(final Provisioning provisioning) {
    mProvisioning = provisioning;
  }

  /**
   * A failure partway through the server loop throws away the containers already built and yields
   * an empty list, not a partial one.
   */
  @Override
  public List<Container> getContainers() {
    try {
      return backupServerConfig();
    } catch (ZimbraException e) {
      return Collections.emptyList();
    }
  }

  private List<Container> backupServerConfig() throws ZimbraException {

    List<Server> serverList = mProvisioning.getAllServers();
    List<Container> array = new ArrayList<Container>();

    for (Server server : serverList) {
      Map<String, Object> attrMap = server.getAttrs(false);
      Container tmpObj = ZEUtils.buildContainer(attrMap);
      array.add(tmpObj);
    }

    return array;
  }

}
