/*
 * Writes a meeting message type element, turning the request's Type enum into a small integer
 * through a fixed mapping.
 */
package com.jalretia.mobile.v2.as.encoders.eas141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.MeetingMessageTypeEncoder;
import com.jalretia.mobile.v2.as.events.data.MeetingRequestEventData;

import java.io.IOException;

public class MeetingMessageTypeEncoder141 implements MeetingMessageTypeEncoder {


  private static final int TAG_MEETING_MESSAGE_TYPE = 0x1613;

  @Override
  public void encode(final AsWriter asWriter, MeetingRequestEventData.Type type) throws IOException {
    asWriter.writeTagWithContent(TAG_MEETING_MESSAGE_TYPE, resolveType(type));
  }

  /**
   * Unknown through Outdated map to 0 through 4 in declaration order here; for example, Update
   * gives 2. Any other constant throws RuntimeException, and a null type throws when switched on.
   */
  private int resolveType(final MeetingRequestEventData.Type type) {
    switch (type) {
      case Unknown: return 0;
      case Initial: return 1;
      case Update:  return 2;
      case Info:    return 3;
      case Outdated: return 4;
      default: throw new RuntimeException();
    }
  }
}
