/*
 * Record of a rights-management license: an optional content expiry date, an optional content
 * owner string, ten optional Boolean flags and three optional template strings. Every field is
 * final, set once by the constructor and read back by a matching getter. encode gives this object
 * to the Encoder overload for RightManagementLicenseEvent.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;
import java.util.Date;

public class RightManagementLicenseEvent implements Event {

    private final Optional<Date> mContentExpiryDate;

    private final Optional<String> mContentOwner;

    private final Optional<Boolean> mEditAllowed;

    private final Optional<Boolean> mExportAllowed;

    private final Optional<Boolean> mExtractAllowed;

    private final Optional<Boolean> mForwardAllowed;

    private final Optional<Boolean> mModifyRecipientsAllowed;

    /**
     * A Boolean flag, separate from the String mContentOwner; the two are stored independently and
     * nothing here keeps them consistent.
     */
    private final Optional<Boolean> mOwner;

    private final Optional<Boolean> mPrintAllowed;

    private final Optional<Boolean> mProgrammaticAccessAllowed;

    private final Optional<Boolean> mReplyAllAllowed;

    /**
     * mReplyAllAllowed and mReplyAllowed are separate flags. Nothing here derives one from the
     * other, so reply-all can be true while reply is false.
     */
    private final Optional<Boolean> mReplyAllowed;

    private final Optional<String> mTemplateDescription;

    /**
     * Template id, description and name are three independent Optionals, so a license can carry a
     * name without an id.
     */
    private final Optional<String> mTemplateId;

    private final Optional<String> mTemplateName;

    /**
     * Fifteen parameters, most of them Optional<Boolean>, so swapping two adjacent flags in a call
     * still compiles. The order is the alphabetical order of the fields, from content expiry date
     * first to template name last.
     */
    public RightManagementLicenseEvent(
            final Optional<Date> contentExpiryDate,
            final Optional<String> contentOwner,
            final Optional<Boolean> editAllowed,
            final Optional<Boolean> exportAllowed,
            final Optional<Boolean> extractAllowed,
            final Optional<Boolean> forwardAllowed,
            final Optional<Boolean> modifyRecipientsAllowed,
            final Optional<Boolean> owner,
            final Optional<Boolean> printAllowed,
            final Optional<Boolean> programmaticAccessAllowed,
            final Optional<Boolean> replyAllAllowed,
            final Optional<Boolean> replyAllowed,
            final Optional<String> templateDescription,
            final Optional<String> templateId,
            final Optional<String> templateName) {
        mContentExpiryDate = contentExpiryDate;
        mContentOwner = contentOwner;
        mEditAllowed = editAllowed;
        mExportAllowed = exportAllowed;
        mExtractAllowed = extractAllowed;
        mForwardAllowed = forwardAllowed;
        mModifyRecipientsAllowed = modifyRecipientsAllowed;
        mOwner = owner;
        mPrintAllowed = printAllowed;
        mProgrammaticAccessAllowed = programmaticAccessAllowed;
        mReplyAllAllowed = replyAllAllowed;
        mReplyAllowed = replyAllowed;
        mTemplateDescription = templateDescription;
        mTemplateId = templateId;
        mTemplateName = templateName;
    }

    public Optional<Date> getContentExpiryDate() {
        return mContentExpiryDate;
    }

    public Optional<String> getContentOwner() {
        return mContentOwner;
    }

    public Optional<Boolean> getEditAllowed() {
        return mEditAllowed;
    }

    public Optional<Boolean> getExportAllowed() {
        return mExportAllowed;
    }

    public Optional<Boolean> getExtractAllowed() {
        return mExtractAllowed;
    }

    public Optional<Boolean> getForwardAllowed() {
        return mForwardAllowed;
    }

    public Optional<Boolean> getModifyRecipientsAllowed() {
        return mModifyRecipientsAllowed;
    }

    public Optional<Boolean> getOwner() {
        return mOwner;
    }

    public Optional<Boolean> getPrintAllowed() {
        return mPrintAllowed;
    }

    public Optional<Boolean> getProgrammaticAccessAllowed() {
        return mProgrammaticAccessAllowed;
    }

    public Optional<Boolean> getReplyAllAllowed() {
        return mReplyAllAllowed;
    }

    public Optional<Boolean> getReplyAllowed() {
        return mReplyAllowed;
    }

    public Optional<String> getTemplateDescription() {
        return mTemplateDescription;
    }

    public Optional<String> getTemplateId() {
        return mTemplateId;
    }

    public Optional<String> getTemplateName() {
        return mTemplateName;
    }

    /**
     * No logic beyond handing this to the Encoder; what is written when a field's Optional is
     * empty is decided there.
     */
    @Override
    public void encode(final AsWriter writer, final Encoder encoder) throws IOException {
        encoder.encode(writer,this);
    }
}
