/*
 * Coherency check exception with the NO_STATE_IN_METADATA code, recording the requested date and
 * the first available one.
 */
package com.jalretia.lib.Error;

public class UnableToFindStateInDateError extends CoherencyCheckException
{
  public UnableToFindStateInDateError(String date, String first_date)
  {
    super(ErrorCode.NO_STATE_IN_METADATA);
    setDetail("date", date);
    setDetail("first_date", first_date);
  }


  public UnableToFindStateInDateError(String date)
  {
    // When no first date is known, the text "no states available" fills the first_date detail.
    this(date, "no states available");
  }
}
