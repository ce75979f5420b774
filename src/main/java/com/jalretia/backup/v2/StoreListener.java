/*
 * Receives store events separately for accounts by id, for items by item id, and for digests by
 * name.
 */
package com.jalretia.backup.v2;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public interface StoreListener
{
  public void handleAccountEvent(StoreEvent event, ZimbraId zimbraId);
  public void handleItemEvent(StoreEvent event, ZimbraItemId zimbraItemId);
  public void handleDigestEvent(StoreEvent event, String name);
}
