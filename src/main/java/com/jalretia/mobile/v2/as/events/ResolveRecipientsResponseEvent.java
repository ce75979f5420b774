/*
 * Result for one requested name within ResolveRecipients: a Status, the To string that was looked
 * up, an optional recipient count and an optional list of ResolveRecipientsRecipientEvent matches.
 * It sits between ResolveRecipientsEvent, which holds a list of these, and the recipient events it
 * holds in turn.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;
import java.util.List;

public class ResolveRecipientsResponseEvent implements Event {

    /**
     * Codes run 1 to 4 in declaration order; the two ambiguous cases are told apart only by their
     * codes, 2 and 3.
     */
    public enum Status {
        Success (1),
        Ambiguous1 (2),
        Ambiguous2 (3),
        NotResolved (4);

        private final int mCode;

        Status(final int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    private final Status mStatus;
    private final String mTo;
    private final Optional<Integer> mRecipientCount;
    private final Optional<List<ResolveRecipientsRecipientEvent>> mRecipient;

    /**
     * No check ties mRecipientCount to the size of mRecipient; the two are stored independently.
     */
    public ResolveRecipientsResponseEvent(
            final Status status,
            final String to,
            final Optional<Integer> recipientCount,
            final Optional<List<ResolveRecipientsRecipientEvent>> recipient) {

        mStatus = status;
        mTo = to;
        mRecipientCount = recipientCount;
        mRecipient = recipient;
    }

    public Status getStatus() {
        return mStatus;
    }

    public String getTo() {
        return mTo;
    }

    public Optional<Integer> getRecipientCount() {
        return mRecipientCount;
    }

    public Optional<List<ResolveRecipientsRecipientEvent>> getRecipient() {
        return mRecipient;
    }


    @Override
    public void encode(final AsWriter writer, final Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }
}
