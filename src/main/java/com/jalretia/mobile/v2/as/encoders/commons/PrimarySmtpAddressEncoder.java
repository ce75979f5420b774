/*
 * Declares how the primary SMTP address from a user-information settings event is written onto an
 * AsWriter.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.SettingsUserInformationEvent;

import java.io.IOException;

public interface PrimarySmtpAddressEncoder {
  void encode(AsWriter writer, SettingsUserInformationEvent event) throws IOException;
}
