/*
 * Contract for writing meeting-request content taken from email event data through an AsWriter; it
 * may throw IOException.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.data.EmailEventData;

import java.io.IOException;

public interface MeetingRequestEncoder {
  void encode(AsWriter writer, EmailEventData meetingRequestEventData) throws IOException;
}
