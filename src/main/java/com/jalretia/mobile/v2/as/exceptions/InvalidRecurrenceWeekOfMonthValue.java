/*
 * Runtime exception without a message; only its class identifies which value was rejected.
 */
package com.jalretia.mobile.v2.as.exceptions;

/**
 * A recurrence in a Sync request holds a value its type does not allow.
 */
public class InvalidRecurrenceWeekOfMonthValue extends RuntimeException
{
  public InvalidRecurrenceWeekOfMonthValue()
  {
    super();
  }
}
