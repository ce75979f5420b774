// Stand-in for the host mail server's API (org.openzal.zal): the time zones an invite may refer to, by id, around the local (account) zone.
package org.openzal.zal.calendar;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MapTimeZone
{
  private final ICalendarTimezone              mLocalTimeZone;
  private final Map<String, ICalendarTimezone> mTimeZones = new LinkedHashMap<String, ICalendarTimezone>();

  public MapTimeZone(@NotNull ICalendarTimezone localTimeZone)
  {
    mLocalTimeZone = localTimeZone;
    mTimeZones.put(localTimeZone.getID(), localTimeZone);
  }

  public void add(@NotNull ICalendarTimezone timeZone)
  {
    mTimeZones.put(timeZone.getID(), timeZone);
  }

  @Nullable
  public ICalendarTimezone getTimeZone(String id)
  {
    return mTimeZones.get(id);
  }

  @NotNull
  public ICalendarTimezone getLocalTimeZone()
  {
    return mLocalTimeZone;
  }
}
