/*
 * Names five kinds of calendar item; nothing here ties them to numeric values.
 */
package com.jalretia.mobile.v2.as.events.types;

/**
 * Kind of calendar item a meeting request is about.
 */
public enum CalendarInstanceType
{
  NOT_RECURRENT,
  SINGLE_APPOINTMENT,
  MASTER_RECURRENT,
  SINGLE_INSTANCE_OF_RECURRENT,
  EXCEPTION_OF_RECURRENT
}
