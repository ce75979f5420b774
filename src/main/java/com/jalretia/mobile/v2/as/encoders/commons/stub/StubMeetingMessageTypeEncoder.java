/*
 * Implements the meeting message type encoder as a no-op: the meeting request type is ignored and
 * the writer receives nothing.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.MeetingMessageTypeEncoder;
import com.jalretia.mobile.v2.as.events.data.MeetingRequestEventData;

import java.io.IOException;

public
class StubMeetingMessageTypeEncoder implements MeetingMessageTypeEncoder
{
  @Override
  public void encode(final AsWriter asWriter, final MeetingRequestEventData.Type type)
    throws IOException
  {

  }
}
