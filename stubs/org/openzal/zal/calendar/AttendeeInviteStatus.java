// Stand-in for the host mail server's API (org.openzal.zal): participation status of an attendee (iCalendar PARTSTAT).
package org.openzal.zal.calendar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum AttendeeInviteStatus
{
  NEEDS_ACTION("NE", "NEEDS-ACTION"),
  ACCEPTED("AC", "ACCEPTED"),
  DECLINED("DE", "DECLINED"),
  TENTATIVE("TE", "TENTATIVE"),
  DELEGATED("DG", "DELEGATED"),
  DEFERRED("DF", "DEFERRED"),
  WAITING("WA", "WAITING");

  private final String mRawStatus;
  private final String mICal;

  AttendeeInviteStatus(String rawStatus, String iCal)
  {
    mRawStatus = rawStatus;
    mICal = iCal;
  }

  /** Short code kept in the stored invite ("AC", "DE", "TE", ...). */
  @NotNull
  public String getRawStatus()
  {
    return mRawStatus;
  }

  @NotNull
  public String toICal()
  {
    return mICal;
  }

  /** Accepts the iCalendar name (ACCEPTED, NEEDS-ACTION, ...) or the short code; anything else is NEEDS_ACTION. */
  @NotNull
  public static AttendeeInviteStatus fromICal(@Nullable String value)
  {
    AttendeeInviteStatus status = fromRaw(value);
    return status == null ? NEEDS_ACTION : status;
  }

  @Nullable
  public static AttendeeInviteStatus fromRaw(@Nullable String value)
  {
    if (value == null)
    {
      return null;
    }
    String trimmed = value.trim();
    for (AttendeeInviteStatus status : values())
    {
      if (status.mRawStatus.equalsIgnoreCase(trimmed) || status.mICal.equalsIgnoreCase(trimmed) || status.name().equalsIgnoreCase(trimmed))
      {
        return status;
      }
    }
    return null;
  }
}
