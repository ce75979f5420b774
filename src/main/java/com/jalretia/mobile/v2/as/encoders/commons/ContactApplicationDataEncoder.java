/*
 * Contract for writing a contact's application data, with the body shaped by the client's
 * BodyPreference.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.data.ContactEventData;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;

import java.io.IOException;

public interface ContactApplicationDataEncoder
{
  void encode(AsWriter asWriter, ContactEventData contactEventData, BodyPreference bodyPreference) throws IOException;
}
