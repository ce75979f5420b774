/*
 * Supplies the SmartForward command tag that StatusMailEncoder140 wraps error responses in.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas140to141;

public class SmartForwardEncoder140 extends StatusMailEncoder140
{
  private static final int TAG_SMART_FORWARD = 0x1506;

  @Override
  public int getCommandTag()
  {
    return TAG_SMART_FORWARD;
  }
}
