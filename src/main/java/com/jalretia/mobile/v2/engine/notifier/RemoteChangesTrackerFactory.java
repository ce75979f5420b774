/*
 * Factory whose four arguments fill the @Assisted constructor parameters of
 * RemoteTrackCallbackHandler, while the injector supplies its other dependencies.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.ItemId;

import java.util.List;

import org.openzal.zal.Mailbox;

public interface RemoteChangesTrackerFactory
{
  RemoteTrackCallbackHandler create(
    Mailbox mailbox,
    List<ItemId> folderInfoList,
    long heartbeat,
    Context context
  );
}
