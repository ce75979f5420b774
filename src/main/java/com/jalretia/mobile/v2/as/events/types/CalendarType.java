/*
 * Has a single constant, so every recurrence that sets a calendar type sets Gregorian.
 */
package com.jalretia.mobile.v2.as.events.types;

/**
 * Calendar system of a recurrence (CalendarType element).
 */
public enum CalendarType
{
  Gregorian
}
