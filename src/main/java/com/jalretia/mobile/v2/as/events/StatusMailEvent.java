/*
 * Extends StartEvent with a StatusCode that the encoder reads through getErrorCode.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.StatusCode;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

public class StatusMailEvent extends StartEvent {

    private final StatusCode mErrorCode;

    public StatusMailEvent(StatusCode errorCode) {
        mErrorCode = errorCode;
    }

    public StatusCode getErrorCode() {
        return mErrorCode;
    }

    /**
     * The override is required: the inherited encode passes this as a StartEvent, so Java would
     * pick the StartEvent overload instead of the one for this type.
     */
    @Override
    public void encode(AsWriter writer, Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }
}
