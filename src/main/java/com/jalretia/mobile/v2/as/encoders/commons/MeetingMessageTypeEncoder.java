/*
 * Contract for writing a meeting request's type value through an AsWriter; it may throw
 * IOException.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.data.MeetingRequestEventData;

import java.io.IOException;

public interface MeetingMessageTypeEncoder {
  void encode(AsWriter writer, MeetingRequestEventData.Type eventData) throws IOException;
}
