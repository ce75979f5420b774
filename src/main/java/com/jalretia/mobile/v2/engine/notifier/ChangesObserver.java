/*
 * Callbacks a waiting client implements: delivery of changed item ids, a check of whether it
 * watches a given collection, and the abort, timeout and post-registration events.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.jalretia.mobile.v2.engine.ItemId;

import java.util.List;

public interface ChangesObserver
{
  public void onChange(List<ItemId> items);

  public void onPreviousChanges(List<ItemId> previousChanges) throws Exception;

  boolean hasCollection(ItemId int32);

  public void onAbort();

  public void onTimeout();

  public void onPostRegistration();
}
