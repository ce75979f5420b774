/*
 * Writes the user's preferred email address from a settings user-information event as the primary
 * SMTP address element; the class holds no state, so one singleton instance serves all requests.
 */
package com.jalretia.mobile.v2.as.encoders.eas141;

import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.PrimarySmtpAddressEncoder;
import com.jalretia.mobile.v2.as.events.SettingsUserInformationEvent;

import java.io.IOException;

@Singleton
public class PrimarySmtpAddressEncoder141 implements PrimarySmtpAddressEncoder {

  private static final int PRIMARY_SMTP_ADDRESS = 0x1223;

  @Override
  public void encode(final AsWriter writer,
                     final SettingsUserInformationEvent event) throws IOException {
    writer.writeTagWithContent(PRIMARY_SMTP_ADDRESS, event.getPreferredEmailAddress());
  }
}
