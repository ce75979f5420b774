/*
 * Signals MISSING_DEFAULT_INVITE_ON_CALENDAR_ITEM and records the calendar item's numeric ID as
 * detail 'itemID'.
 */
package com.jalretia.lib.Error;

public class MissingDefaultInviteOnCalItemError extends ZxError
{
  public MissingDefaultInviteOnCalItemError(int itemID)
  {
    super(ErrorCode.MISSING_DEFAULT_INVITE_ON_CALENDAR_ITEM);
    setDetail("itemID", itemID);
  }
}
