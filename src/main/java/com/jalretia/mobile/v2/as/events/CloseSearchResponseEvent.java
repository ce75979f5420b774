/*
 * Event with no fields; encoding it only lets the Encoder's overload for this class write its
 * fixed output.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

public class CloseSearchResponseEvent implements Event {

    @Override
    public void encode(
        AsWriter writer, Encoder encoder
    ) throws IOException {
        encoder.encode(writer, this);
    }

}
