/*
 * Reports a device password setting result as one of four Status values, each with a fixed int
 * code, and hands itself to the Encoder for writing.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

public class SettingsDevicePasswordEvent implements Event {

    /**
     * Codes are sparse (1, 2, 5, 7) and set explicitly, so getCode does not follow ordinal
     * positions.
     */
    public enum Status {
        Success(1),
        ProtocolError(2),
        InvalidArgument(5),
        DeniedByPolicy(7);

        private final int mCode;

        private Status(final int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    private final Status mStatus;

    public SettingsDevicePasswordEvent(final Status status) {
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }

    @Override
    public void encode(AsWriter writer, Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }
}
