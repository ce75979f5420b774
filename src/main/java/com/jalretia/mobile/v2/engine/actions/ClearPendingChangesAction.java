/*
 * Clears the pending change notifications held by the changes collector for one folder, keyed by
 * the current account and device; nothing is written to the response.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.notifier.ChangesCollector;
import com.jalretia.mobile.v2.engine.notifier.ObserverKey;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

public class ClearPendingChangesAction implements Action{

  private Context mContext;
  private ChangesCollector mChangesCollector;
  private ItemId mFolderId;

  @Inject
  public ClearPendingChangesAction(
    @Assisted Context context,
    ChangesCollector changesCollector,
    @Assisted ItemId folderId) {
    mContext = context;
    mChangesCollector = changesCollector;
    mFolderId = folderId;
  }

  @Override
  public void execute(
    AsWriter writer, Encoder encoder) throws Exception
  {
    // The observer key pairs the account id with the device id from the request context; it must
    // match how changes were registered for that device, or nothing is cleared.
    final ObserverKey key = new ObserverKey(mContext.getAccount().getId(), new DeviceId(mContext.getDeviceId()));
    mChangesCollector.clearPendingChanges(key, mFolderId);
  }
}
