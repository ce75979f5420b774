/*
 * Carries one int limit for the encoder to write. The value is passed on exactly as given, with no
 * range check, so zero or negative limits are kept.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

public class SyncLimitEvent implements Event {

    private int mLimit;

    public SyncLimitEvent(final int limit) {
        mLimit = limit;
    }

    public int getLimit() {
        return mLimit;
    }

    @Override
    public void encode(final AsWriter writer, final Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }
}
