/*
 * Error with the UNABLE_TO_FIND_NOTIFICATIONS code and no details.
 */
package com.jalretia.lib.Error;

public class UnableToFindNotificationError extends ZxError
{
  public UnableToFindNotificationError()
  {
    super(ErrorCode.UNABLE_TO_FIND_NOTIFICATIONS);
  }
}
