/*
 * Availability part of a ResolveRecipients result: a Status with its numeric code and an optional
 * merged free/busy string, serialized by handing itself to an Encoder.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

public class ResolveRecipientsAvailabilityEvent implements Event {

    /**
     * Character values '0' to '4', named free, tentative, busy, out of office and no data. This
     * class only defines them and never checks mMergedFreeBusy against them.
     */
    public static final char sFREE = '0';
    public static final char sTENTATIVE = '1';
    public static final char sBUSY = '2';
    public static final char sOUT_OF_OFFICE = '3';
    public static final char sNO_DATA = '4';

    private final Status mStatus;

    private final Optional<String> mMergedFreeBusy;

    /**
     * Success maps to code 1 and the failure cases to 160 through 163, read through getCode rather
     * than ordinal.
     */
    public enum Status {
        Success (1),
        MaxRecipientsReached (160),
        MaxDistributionGroupReached (161),
        FreeBusyTemporaryFails (162),
        FreeBusyFails (163);

        private final int mStatus;

        Status(final int status) {
            mStatus = status;
        }

        public int getCode() {
            return mStatus;
        }
    }

    public ResolveRecipientsAvailabilityEvent(final Status status, final Optional<String> mergedFreeBusy) {
        mStatus = status;
        mMergedFreeBusy = mergedFreeBusy;
    }

    public Status getStatus() {
        return mStatus;
    }

    public Optional<String> getMergedFreeBusy() {
        return mMergedFreeBusy;
    }

    @Override
    public void encode(final AsWriter writer, final Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }

}
