/*
 * Implements EmailAddressesEncoder as a no-op: the user-information event is ignored, and no email
 * address tags reach the writer.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.SettingsUserInformationEvent;

import java.io.IOException;

public class StubEmailAddressesEncoder implements EmailAddressesEncoder {
  @Override
  public void encode(AsWriter writer, SettingsUserInformationEvent accounts) throws IOException {
  }
}
