// Stand-in for the host mail server's API (org.openzal.zal): an attendee or the organizer of an invite.
package org.openzal.zal.calendar;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Attendee
{
  static final String FN_ADDRESS = "a";
  static final String FN_NAME    = "cn";
  static final String FN_STATUS  = "ptst";
  static final String FN_ROLE    = "role";

  private final String       mAddress;
  private final String       mName;
  private AttendeeInviteStatus mStatus;
  private final AttendeeType mType;

  public Attendee(String address, String name, AttendeeInviteStatus status)
  {
    this(address, name, status, AttendeeType.Required);
  }

  public Attendee(String address, String name, AttendeeInviteStatus status, AttendeeType type)
  {
    mAddress = stripMailto(address);
    mName = name == null ? "" : name;
    mStatus = status == null ? AttendeeInviteStatus.NEEDS_ACTION : status;
    mType = type == null ? AttendeeType.Required : type;
  }

  public String getAddress()
  {
    return mAddress;
  }

  @NotNull
  public String getName()
  {
    return mName;
  }

  @NotNull
  public AttendeeInviteStatus getStatus()
  {
    return mStatus;
  }

  void setStatus(@NotNull AttendeeInviteStatus status)
  {
    mStatus = status;
  }

  @NotNull
  public AttendeeType getType()
  {
    return mType;
  }

  boolean hasAddress(@Nullable String address)
  {
    String other = stripMailto(address);
    return mAddress != null && other != null && mAddress.equalsIgnoreCase(other);
  }

  @NotNull
  Map<String, Object> toMap()
  {
    Map<String, Object> map = new HashMap<String, Object>();
    if (mAddress != null)
    {
      map.put(FN_ADDRESS, mAddress);
    }
    map.put(FN_NAME, mName);
    map.put(FN_STATUS, mStatus.getRawStatus());
    map.put(FN_ROLE, mType.getRole());
    return map;
  }

  @NotNull
  static Attendee fromMap(@NotNull Map<String, Object> map)
  {
    return new Attendee(
      asString(map.get(FN_ADDRESS)),
      asString(map.get(FN_NAME)),
      AttendeeInviteStatus.fromICal(asString(map.get(FN_STATUS))),
      AttendeeType.fromRole(asString(map.get(FN_ROLE)))
    );
  }

  @Nullable
  static String asString(@Nullable Object value)
  {
    return value == null ? null : value.toString();
  }

  @Nullable
  static String stripMailto(@Nullable String address)
  {
    if (address != null && address.regionMatches(true, 0, "mailto:", 0, 7))
    {
      return address.substring(7);
    }
    return address;
  }

  @Override
  public String toString()
  {
    return mName + " <" + mAddress + "> " + mStatus + " " + mType;
  }
}
