/*
 * Wraps a body preference and hands itself to the Encoder overload for this class. The only way to
 * build it is the single constructor below, which takes that preference.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;

import java.io.IOException;

public class CollectionOptionsEvent implements Event {

    private final BodyPreference mBodyPreference;


    public CollectionOptionsEvent(BodyPreference bodyPreference) {
        mBodyPreference = bodyPreference;
    }
    @Override
    public void encode(
        AsWriter writer, Encoder encoder
    ) throws IOException {
        encoder.encode(writer, this);
    }

    /**
     * Returns the same BodyPreference reference the constructor received.
     */
    public BodyPreference getBodyPreference() {
        return mBodyPreference;
    }
}
