/*
 * Declares the factory for a SyncItemEmitter, built from a mailbox and its operation context, the
 * writer and encoder for output, a window size counter, a log helper and the request context.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.mobile.v2.engine.actions.utils.SyncItemEmitter;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounter;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public interface SyncItemEmitterFactory
{
  /**
   * Every dependency is passed per call, so one factory can serve different mailboxes, writers and
   * windows.
   */
  SyncItemEmitter create(
    Mailbox mbox,
    OperationContext octxt,
    AsWriter asWriter,
    Encoder encoder,
    WindowSizeCounter windowSizeCounter,
    MobileLogHelper logHelper,
    Context context
  );
}
