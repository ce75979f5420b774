/*
 * Builds one Container per zimlet listed by provisioning, converting each zimlet's attribute map
 * with ZEUtils.buildContainer. getContainers turns any ZimbraException into an empty list instead
 * of propagating it.
 */
package com.jalretia.backup.v2.zimbrastore;

import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Zimlet;
import org.openzal.zal.exceptions.ZimbraException;

public class ZimbraStoreZimletsContainer implements ZimbraStoreContainer {

  private final Provisioning mProvisioning;

  public ZimbraStoreZimletsContainer( final Provisioning provisioning) {
    mProvisioning = provisioning;
  }

  /**
   * A failure while listing or converting zimlets discards the containers already built and
   * returns an empty list.
   */
  @Override
  public List<Container> getContainers() {
    try {
      return backupZimlet();
    } catch (ZimbraException e) {
      return Collections.emptyList();
    }
    
  }

  private List<Container> backupZimlet() throws ZimbraException {

    List<Zimlet> zimletList = mProvisioning.listAllZimlets();
    List<Container> array = new ArrayList<Container>();

    for (Zimlet zimlet : zimletList) {

      Map<String, Object> attrMap = zimlet.getAttrs(false);
      Container tmpObj = ZEUtils.buildContainer(attrMap);
      array.add(tmpObj);
    }

    return array;
  }
  
}
