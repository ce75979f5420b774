/*
 * Writes the user information section of a Settings response. It opens USERS_INFORMATION, writes a
 * success STATUS, opens GET, lets the accounts encoder and then the email addresses encoder write
 * inside GET, and closes both elements.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas120to141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.EmailAddressesEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.SettingAccountsEncoder;
import com.jalretia.mobile.v2.as.events.SettingsUserInformationEvent;

import java.io.IOException;

public class UserInformationEncoder120 {

    private static final int USERS_INFORMATION = 4637;
    private static final int STATUS = 4614;
    private static final int GET = 4615;
    private static final int STATUS_SUCCESS = 1;

    private final SettingAccountsEncoder mSettingAccountsEncoder;
    private final EmailAddressesEncoder mEmailAddressesEncoder;

    public UserInformationEncoder120(SettingAccountsEncoder settingAccountsEncoder, EmailAddressesEncoder emailAddressesEncoder) {
        mSettingAccountsEncoder = settingAccountsEncoder;
        mEmailAddressesEncoder = emailAddressesEncoder;
    }

    public void encode(AsWriter writer, SettingsUserInformationEvent event) throws IOException {
        writer.writeTagWithContent(USERS_INFORMATION);

        writer.writeTagWithContent(STATUS, STATUS_SUCCESS);

        writer.writeTagWithContent(GET);

        // Both delegates write into the same open GET element, in this order, so account content
        // comes before email addresses.
        mSettingAccountsEncoder.encode(writer, event);
        mEmailAddressesEncoder.encode(writer, event);

        // The first end tag closes GET and the second closes USERS_INFORMATION.
        writer.writeEndTag();
        writer.writeEndTag();

    }

}
