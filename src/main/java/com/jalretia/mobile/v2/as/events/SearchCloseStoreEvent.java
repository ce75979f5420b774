/*
 * Closing data for a store search result: an optional range string and an optional total count,
 * set in the constructor and read through getters, with encode delegating to the Encoder.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

public class SearchCloseStoreEvent implements Event {
    private final Optional<String> mRange;

    private final Optional<Integer> mTotal;

    /**
     * Range and total are stored as given and not checked against each other.
     */
    public SearchCloseStoreEvent(final Optional<String> range, final Optional<Integer> total) {
        this.mRange = range;
        this.mTotal = total;
    }

    @Override
    public void encode(AsWriter writer, Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }

    public Optional<String> getRange() {
        return mRange;
    }

    public Optional<Integer> getTotal() {
        return mTotal;
    }
}
