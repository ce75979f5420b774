/*
 * Marker event with no data: encode only hands it to the Encoder overload for
 * RequestRemoteWipeEvent.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

public class RequestRemoteWipeEvent implements Event {

    @Override
    public void encode(final AsWriter writer, final Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }
}
