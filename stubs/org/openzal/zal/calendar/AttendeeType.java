// Stand-in for the host mail server's API (org.openzal.zal): role of an attendee (iCalendar ROLE / CUTYPE).
package org.openzal.zal.calendar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum AttendeeType
{
  Required("REQ"),
  Optional("OPT"),
  Resource("NON");

  private final String mRole;

  AttendeeType(String role)
  {
    mRole = role;
  }

  @NotNull
  public String getRole()
  {
    return mRole;
  }

  @NotNull
  public static AttendeeType fromRole(@Nullable String role)
  {
    for (AttendeeType type : values())
    {
      if (type.mRole.equalsIgnoreCase(role) || type.name().equalsIgnoreCase(role))
      {
        return type;
      }
    }
    return Required;
  }
}
