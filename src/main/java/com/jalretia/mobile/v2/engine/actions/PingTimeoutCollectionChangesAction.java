/*
 * Tells the client its pending ping has expired: logs the event, then encodes a ping start
 * followed by an Expired status.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.PingStartEvent;
import com.jalretia.mobile.v2.as.events.PingStatusEvent;

import java.util.Collections;

public class PingTimeoutCollectionChangesAction implements Action {

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception {
    ZELog.mobile.info("Report pending ping timeout.");
    new PingStartEvent().encode(writer, encoder);
    // An expiry names no changed folders, so the folder list is empty.
    new PingStatusEvent(Collections.<String>emptyList(), PingStatusEvent.StatusType.Expired)
        .encode(writer, encoder);
  }
  @Override
  public String toString() {
    return this.getClass().getSimpleName();
  }
}
