/*
 * Supplies the SendMail command tag that StatusMailEncoder140 wraps error responses in, and
 * overrides the meeting-response encode method.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas140to141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.ResultMeetingResponseEvent;

import java.io.IOException;

public class SendMailEncoder140 extends StatusMailEncoder140
{
  private static final int TAG_SENDMAIL = 0x1505;

  @Override
  public int getCommandTag()
  {
    // Used as the outer tag when StatusMailEncoder140 writes a failure status.
    return TAG_SENDMAIL;
  }

  @Override
  public void encode( AsWriter writer, ResultMeetingResponseEvent event ) throws IOException
  {
    //TODO:add data for meeting
  }
}
