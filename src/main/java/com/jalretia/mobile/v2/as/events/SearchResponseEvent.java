/*
 * Carries the outcome of a search to the encoder as a Status plus the SearchStore result. encode
 * uses double dispatch: it passes itself to Encoder so that the overload for this type does the
 * writing.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.utils.SearchStore;

import java.io.IOException;

public class SearchResponseEvent implements Event {

    private final Status mStatus;
    private final SearchStore mSearchResponseEvent;

    public SearchResponseEvent(Status status, SearchStore searchResponseEvent) {
        mStatus = status;
        mSearchResponseEvent = searchResponseEvent;
    }

    public Status getStatus() {
        return mStatus;
    }

    public SearchStore getResponse() {
        return mSearchResponseEvent;
    }

    /**
     * Codes are set as explicit ints rather than taken from ordinals, so reordering or inserting
     * constants leaves getCode values unchanged.
     */
    public enum Status {
        Success(1),
        ServerError(3);

        private final int mCode;

        Status(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    @Override
    public void encode(AsWriter writer, Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }
}
