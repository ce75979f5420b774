// Stand-in for the host mail server's API (org.openzal.zal): status of a whole invite (iCalendar STATUS).
package org.openzal.zal.calendar;

import org.jetbrains.annotations.NotNull;

public enum GlobalInviteStatus
{
  APPOINTMENT_NEED_ACTION("NEEDS-ACTION"),
  APPOINTMENT_CONFIRMED("CONFIRMED"),
  APPOINTMENT_CANCELLED("CANCELLED"),
  TASK_COMPLETED("COMPLETED");

  private final String mICal;

  GlobalInviteStatus(String iCal)
  {
    mICal = iCal;
  }

  @NotNull
  public String toICal()
  {
    return mICal;
  }
}
