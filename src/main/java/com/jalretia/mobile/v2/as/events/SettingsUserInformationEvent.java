/*
 * Holds user information for a settings reply: a required email, an optional preferred address,
 * account id and name, display name and send-disabled flag, plus a list of addresses. Optional
 * parts use the project's Optional so absence is explicit. The encoder reads everything through
 * the getters.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;
import java.util.List;

public class SettingsUserInformationEvent implements Event {

    /**
     * Fallback address with no getter of its own; it can only be read through
     * getPreferredEmailAddress when no preferred address is set.
     */
    private final String mEmail;
    private final Optional<String> mPrefEmailAddress;
    private final Optional<String> mAccountId;
    private final Optional<String> mAccountName;
    private final Optional<String> mDisplayName;
    private final Optional<Boolean> mSendDisabled;
    private final List<String> mEmailAddressList;

    public SettingsUserInformationEvent(String email, final Optional<String> prefEmailAddress,
                                        final Optional<String> accountId, final Optional<String> accountName,
                                        final Optional<String> displayName, final Optional<Boolean> sendDisabled,
                                        final List<String> emailAddressList) {
        mEmail = email;
        mPrefEmailAddress = prefEmailAddress;
        mAccountId = accountId;
        mAccountName = accountName;
        mDisplayName = displayName;
        mSendDisabled = sendDisabled;
        mEmailAddressList = emailAddressList;
    }

    @Override
    public void encode(AsWriter writer, Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }

    public Optional<String> getAccountId() {
        return mAccountId;
    }

    public Optional<String> getAccountName() {
        return mAccountName;
    }

    public Optional<String> getDisplayName() {
        return mDisplayName;
    }

    public Optional<Boolean> getSendDisabled() {
        return mSendDisabled;
    }

    public List<String> getEmailAddressList() {
        return mEmailAddressList;
    }

    /**
     * Picks the preferred address when one was given and otherwise the plain email. With
     * prefEmailAddress holding "b" and email "a" it returns "b"; with an empty Optional it returns
     * "a".
     */
    public String getPreferredEmailAddress() {
        return mPrefEmailAddress.hasValue() ? mPrefEmailAddress.getValue()  : mEmail;
    }
}
