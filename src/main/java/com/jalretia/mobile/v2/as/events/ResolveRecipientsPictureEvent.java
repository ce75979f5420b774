/*
 * Picture part of a ResolveRecipients result: a Status with its numeric code and optional raw
 * image bytes, handed to an Encoder via encode.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

public class ResolveRecipientsPictureEvent implements Event {

    /**
     * Success is 1 and the other cases are 173, 174 and 175, returned by getCode; the ordinals 0
     * to 3 differ from these.
     */
    public enum Status {
        Success (1),
        NoPhoto (173),
        MaxSizeExceeded (174),
        MaLimitExceeded (175);

        private final int mStatus;

        Status(final int status) {
            mStatus = status;
        }

        public int getCode() {
            return mStatus;
        }
    }

    private final Status mStatus;
    private final Optional<byte[]> mData;

    /**
     * Both arguments are stored without checks, so a status and data that do not match are
     * accepted.
     */
    public ResolveRecipientsPictureEvent(final Status status, final Optional<byte[]> data) {
        mStatus = status;
        mData = data;
    }

    public Status getStatus() {
        return mStatus;
    }
    public Optional<byte[]> getData() {
        return mData;
    }

    @Override
    public void encode(final AsWriter writer, final Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }
}
