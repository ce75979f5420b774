/*
 * A single name and value pair from a GAL search, passed to the Encoder via encode.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class SearchGalPropertyEvent implements Event {
    private final @NotNull String mName;
    private final @NotNull String mValue;

    /**
     * The field and getter annotations declare both values non-null. This constructor does no
     * check of its own, so callers must pass non-null name and value.
     */
    public SearchGalPropertyEvent(String name, String value) {
        mName = name;
        mValue = value;
    }

    @NotNull public String getName() {
        return mName;
    }

    @NotNull public String getValue() {
        return mValue;
    }

    @Override
    public void encode(AsWriter writer, Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }
}
