/*
 * Holds a ProvisionStatusResponse together with a key wrapped in the project's Optional type, and
 * hands itself to an Encoder for serialization. Both fields are set once in the constructor and
 * only read through getters afterwards.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.types.ProvisionStatusResponse;

import java.io.IOException;

public class ProvisionStatusResponseEvent implements Event {
    private final ProvisionStatusResponse mProvisionStatusResponse;
    private final Optional<String> mKey;

    public Optional<String> getKey() {
        return mKey;
    }

    public ProvisionStatusResponse getProvisionStatusResponse() {
        return mProvisionStatusResponse;
    }

    public ProvisionStatusResponseEvent(ProvisionStatusResponse provisionStatusResponse, Optional<String> key) {
        this.mProvisionStatusResponse = provisionStatusResponse;
        this.mKey = key;
    }

    /**
     * Passing this lets the Encoder pick its ProvisionStatusResponseEvent overload at compile
     * time.
     */
    @Override
    public void encode(final AsWriter writer, final Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }
}
