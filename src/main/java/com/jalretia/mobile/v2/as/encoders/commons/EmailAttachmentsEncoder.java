/*
 * Contract for writing an email's attachment elements to an AsWriter, called by
 * EmailApplicationDataEncoder after importance.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.data.EmailEventData;

import java.io.IOException;

public interface EmailAttachmentsEncoder {

  void encode(AsWriter writer, EmailEventData syncCommand) throws IOException;

}
