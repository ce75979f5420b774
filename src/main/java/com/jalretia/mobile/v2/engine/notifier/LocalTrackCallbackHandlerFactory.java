/*
 * Creates a LocalTrackCallbackHandler for one request; the arguments match the handler's @Assisted
 * constructor parameters, while the processor, sync-state reader and publisher come from
 * injection. The heartbeat becomes the registration timeout in seconds.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.ReportCollectionChangesAction;

import java.util.List;

import org.openzal.zal.Mailbox;

public interface LocalTrackCallbackHandlerFactory
{
  LocalTrackCallbackHandler create(
    Context context,
    Mailbox mailbox,
    List<ItemId> folderInfoList,
    ReportCollectionChangesAction reportAction,
    Action timeoutAction,
    AsWriter writer,
    Encoder encoder,
    long heartbeat
  );
}
