/*
 * Top-level ResolveRecipients result: a Status and an optional list of
 * ResolveRecipientsResponseEvent entries, each of which nests recipient events in turn. The
 * Encoder receives this object through encode and chooses the overload for ResolveRecipientsEvent.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;
import java.util.List;

public class ResolveRecipientsEvent implements Event {

    /**
     * Codes 1, 5 and 6 for Success, ProtocolError and ServerError, returned by getCode.
     */
    public enum Status {
        Success (1),
        ProtocolError (5),
        ServerError (6);

        private final int mCode;

        Status(final int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    private final Status mStatus;
    private final Optional<List<ResolveRecipientsResponseEvent>> mResponse;

    public ResolveRecipientsEvent(final Status status, final Optional<List<ResolveRecipientsResponseEvent>> response) {
        mStatus = status;
        mResponse = response;
    }

    public Status getStatus() {
        return mStatus;
    }

    public Optional<List<ResolveRecipientsResponseEvent>> getResponse() {
        return mResponse;
    }

    @Override
    public void encode(final AsWriter writer, final Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }
}
