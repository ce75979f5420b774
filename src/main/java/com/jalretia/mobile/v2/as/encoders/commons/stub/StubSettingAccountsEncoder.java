/*
 * Implements the setting accounts encoder as a no-op. The Guice @Singleton marker shares one
 * stateless instance, and encode writes nothing for the user information event.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.SettingAccountsEncoder;
import com.jalretia.mobile.v2.as.events.SettingsUserInformationEvent;

import java.io.IOException;

@Singleton
public
class StubSettingAccountsEncoder implements SettingAccountsEncoder
{
  @Override
  public void encode(final AsWriter writer, final SettingsUserInformationEvent event)
    throws IOException
  {

  }
}
