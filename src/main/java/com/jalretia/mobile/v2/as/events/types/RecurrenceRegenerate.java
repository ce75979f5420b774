/*
 * Not comes first, then the regeneration periods from shortest to longest, in ordinal order.
 */
package com.jalretia.mobile.v2.as.events.types;

/**
 * How a task recurrence is regenerated after completion (Regenerate element).
 */
public enum RecurrenceRegenerate
{
  Not,
  Daily,
  Weekly,
  Monthly,
  Yearly
}
