/*
 * Writes a user's account block for a settings response. The block is an Accounts wrapper holding
 * one Account element with whichever identity fields are present, the send-disabled flag, and the
 * email addresses written by the injected encoder.
 */
package com.jalretia.mobile.v2.as.encoders.eas141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.EmailAddressesEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.SettingAccountsEncoder;
import com.jalretia.mobile.v2.as.events.SettingsUserInformationEvent;

import java.io.IOException;

public class SettingAccountsEncoder141 implements SettingAccountsEncoder
{
  private static final int ACCOUNTS = 4644;
  private static final int ACCOUNT = 4645;
  private static final int SENT_DISABLED = 4649;
  private static final int ACCOUNT_ID = 4646;
  private static final int ACCOUNT_NAME = 4647;
  private static final int ACCOUNT_DISPLAY_NAME = 4648;

  private final EmailAddressesEncoder mEmailAddressesEncoder;

  public SettingAccountsEncoder141(EmailAddressesEncoder emailAddressesEncoder) {
    mEmailAddressesEncoder = emailAddressesEncoder;
  }

  @Override
  public void encode(AsWriter writer, SettingsUserInformationEvent event) throws IOException {
    // The block is emitted only if an id, a name or a display name is present. A send-disabled
    // value or email addresses on their own produce no output at all.
    if (event.getAccountId().hasValue() ||
        event.getAccountName().hasValue() ||
        event.getDisplayName().hasValue()) {
      writer.writeTagWithContent(ACCOUNTS);
      writer.writeTagWithContent(ACCOUNT);
      if (event.getAccountId().hasValue()) {
        writer.writeTagWithContent(ACCOUNT_ID, event.getAccountId().getValue());
      }
      if (event.getAccountName().hasValue() ) {
        writer.writeTagWithContent(ACCOUNT_NAME, event.getAccountName().getValue());
      }
      if (event.getDisplayName().hasValue()) {
        writer.writeTagWithContent(ACCOUNT_DISPLAY_NAME, event.getDisplayName().getValue());
      }
      if (event.getSendDisabled().hasValue()) {
        // The boolean is written as the string "1" or "0", e.g. true becomes "1".
        writer.writeTagWithContent(SENT_DISABLED, event.getSendDisabled().getValue() ? "1" : "0");
      }
      // Addresses are written inside Account, so this call must stay before the two end tags,
      // which close Account and then Accounts.
      mEmailAddressesEncoder.encode(writer, event);
      writer.writeEndTag();
      writer.writeEndTag();
    }
  }
}
