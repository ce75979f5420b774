/*
 * Certificate part of a ResolveRecipients result: a required Status plus four optional fields, two
 * counts and two certificate strings. These are set once in the constructor and exposed by
 * getters. encode passes this to the Encoder, so its overload for this type does the writing.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

public class ResolveRecipientsCertificatesEvent implements Event {

    /**
     * Codes are sparse: Success is 1, NotValidCertificate 7 and GlobalLimitReached 8. Use getCode
     * for the wire value, not the ordinal.
     */
    public enum Status {
        Success (1),
        NotValidCertificate (7),
        GlobalLimitReached (8);

        private final int mStatus;

        Status(final int status) {
            mStatus = status;
        }

        public int getCode() {
            return mStatus;
        }
    }

    private final Status mStatus;
    private final Optional<Integer> mCertificateCount;
    private final Optional<Integer> mRecipientCount;
    private final Optional<String> mCertificate;
    private final Optional<String> mMiniCertificate;

    /**
     * Arguments are stored as given with no checks. Nothing ties the counts to the certificate
     * strings, so a caller can pass a count together with empty certificates.
     */
    public ResolveRecipientsCertificatesEvent(
            final Status status,
            final Optional<Integer> certificateCount,
            final Optional<Integer> recipientCount,
            final Optional<String> certificate,
            final Optional<String> miniCertificate) {

        mStatus = status;
        mCertificateCount = certificateCount;
        mRecipientCount = recipientCount;
        mCertificate = certificate;
        mMiniCertificate = miniCertificate;
    }

    public Status getStatus() {
        return mStatus;
    }

    public Optional<Integer> getCertificateCount() {
        return mCertificateCount;
    }

    public Optional<Integer> getRecipientCount() {
        return mRecipientCount;
    }

    public Optional<String> getCertificate() {
        return mCertificate;
    }

    public Optional<String> getMiniCertificate() {
        return mMiniCertificate;
    }

    @Override
    public void encode(final AsWriter writer, final Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }
}
