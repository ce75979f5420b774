// Stand-in for the host mail server's API (org.openzal.zal): sensitivity of an invite (iCalendar CLASS).
package org.openzal.zal.calendar;

public enum Sensitivity
{
  NONE,
  PUBLIC,
  PERSONAL,
  PRIVATE,
  CONFIDENTIAL;

  public boolean isPublic()
  {
    return this == NONE || this == PUBLIC;
  }
}
