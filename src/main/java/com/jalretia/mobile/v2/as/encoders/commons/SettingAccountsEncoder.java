/*
 * Declares how a settings user-information event, passed as accounts, is written to an AsWriter.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.SettingsUserInformationEvent;

import java.io.IOException;

public interface SettingAccountsEncoder {
  void encode(AsWriter writer, SettingsUserInformationEvent accounts) throws IOException;
}
