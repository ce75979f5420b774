/*
 * Error for an item with no state at the requested date, recording item, account, the requested
 * date and firstDate as details.
 */
package com.jalretia.lib.Error;

public class UnableToFindItemStateInDateError extends ZxError
{
  public UnableToFindItemStateInDateError(String item, String account, String date, String firstDate)
  {
    super(ErrorCode.UNABLE_TO_FIND_ITEM_STATE_IN_DATE);
    setDetail("item", item);
    setDetail("account", account);
    setDetail("date", date);
    setDetail("firstDate", firstDate);
  }
}
