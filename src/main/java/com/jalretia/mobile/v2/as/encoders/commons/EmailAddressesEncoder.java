/*
 * Contract for writing the email addresses drawn from a SettingsUserInformationEvent to an
 * AsWriter.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.SettingsUserInformationEvent;

import java.io.IOException;

public interface EmailAddressesEncoder
{
  void encode(AsWriter asWriter, SettingsUserInformationEvent event) throws IOException;
}
