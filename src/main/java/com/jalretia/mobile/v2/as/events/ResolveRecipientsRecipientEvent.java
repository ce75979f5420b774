/*
 * One resolved recipient in a ResolveRecipients result: its Type, display name and e-mail address,
 * plus optional availability and certificate sub-events and a list of picture sub-events. The
 * nested events are held by reference. encode passes this to the Encoder's overload for this type,
 * and how the children are written is left to that Encoder.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;
import java.util.List;

public class ResolveRecipientsRecipientEvent implements Event {

    /**
     * CONTACT has code 2 and GAL code 1, so declaration order does not match code order; use
     * getCode, not ordinal, for the wire value.
     */
    public enum Type {
        CONTACT(2),//personal gal
        GAL(1);//server gal

        private final int mType;

        Type(final int type) {
            mType = type;
        }

        public int getCode() {
            return mType;
        }
    }

    private final Type mType;
    private final String mDisplayName;
    private final String mEmailAddress;

    private final Optional<ResolveRecipientsAvailabilityEvent> mAvailability;

    private final Optional<ResolveRecipientsCertificatesEvent> mCertificates;

    /**
     * Unlike availability and certificates, this is a plain List, not an Optional, so having no
     * pictures is expressed through the list's contents rather than through an empty wrapper.
     */
    private final List<ResolveRecipientsPictureEvent> mPicture;

    public ResolveRecipientsRecipientEvent(
            final Type type,
            final String displayName,
            final String emailAddress,
            final Optional<ResolveRecipientsAvailabilityEvent> availability,
            final Optional<ResolveRecipientsCertificatesEvent> certificates,
            final List<ResolveRecipientsPictureEvent> picture) {

        mType = type;
        mDisplayName = displayName;
        mEmailAddress = emailAddress;

        mAvailability = availability;

        mCertificates = certificates;

        mPicture = picture;
    }

    public Type getType() {
        return mType;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public Optional<ResolveRecipientsAvailabilityEvent> getAvailability() {
        return mAvailability;
    }

    public Optional<ResolveRecipientsCertificatesEvent> getCertificates() {
        return mCertificates;
    }

    public List<ResolveRecipientsPictureEvent> getPicture() {
        return mPicture;
    }


    @Override
    public void encode(final AsWriter writer, final Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }
}
