/*
 * Wraps a WindowSizeCounter so it can be encoded, and lets Jackson build the event from JSON by
 * mapping the "windowSizeCounter" property to the constructor argument. The counter object is held
 * by reference, not copied, so later changes to it show up when this event is encoded.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounter;

import java.io.IOException;

public class SyncRemoteWindowSizeCounterEvent implements Event {

    private final WindowSizeCounter mWindowSizeCounter;

    @JsonCreator
    public SyncRemoteWindowSizeCounterEvent(@JsonProperty("windowSizeCounter") WindowSizeCounter windowSizeCounter) {
        mWindowSizeCounter = windowSizeCounter;
    }

    public WindowSizeCounter getWindowSizeCounter() {
        return mWindowSizeCounter;
    }

    @Override
    public void encode(final AsWriter writer, final Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }
}
