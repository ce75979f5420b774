/*
 * Implements the primary SMTP address encoder as a no-op. The Guice @Singleton marker shares one
 * stateless instance, and the user information event is ignored without writing anything.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.PrimarySmtpAddressEncoder;
import com.jalretia.mobile.v2.as.events.SettingsUserInformationEvent;

import java.io.IOException;

@Singleton
public
class StubPrimarySmtpAddressEncoder implements PrimarySmtpAddressEncoder
{
  @Override
  public void encode(final AsWriter writer, final SettingsUserInformationEvent event)
    throws IOException
  {

  }
}
