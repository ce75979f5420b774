/*
 * Supplies the SmartReply command tag that StatusMailEncoder140 wraps error responses in.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas140to141;

public class SmartReplyEncoder140 extends StatusMailEncoder140
{
  private static final int TAG_SMARTREPLY = 0x1507;

  @Override
  public int getCommandTag()
  {
    return TAG_SMARTREPLY;
  }
}
