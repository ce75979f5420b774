/*
 * A plain enum with no wire codes attached, so its constants are compared by identity or by name.
 */
package com.jalretia.mobile.v2.as.events.types;

/**
 * Kind of a recurrence: every n days, weeks, months (on a day or on the n-th weekday) or years.
 */
public enum RecurrenceType
{
  DAILY,
  WEEKLY,
  MONTHLY,
  MONTHLY_NTH_DAY,
  YEARLY,
  YEARLY_NTH_DAY
}
