// Stand-in for the host mail server's API (org.openzal.zal): the clock of the system.
package org.openzal.zal.lib;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActualClock implements Clock
{
  public static final ActualClock sInstance = new ActualClock();

  public ActualClock()
  {
  }

  @Override
  public long now()
  {
    return System.currentTimeMillis();
  }

  @Override
  public Calendar getCurrentTime()
  {
    Calendar calendar = new GregorianCalendar();
    calendar.setTimeInMillis(now());
    return calendar;
  }

  @Override
  public Calendar getDaysFromNow(int days)
  {
    Calendar calendar = getCurrentTime();
    calendar.add(Calendar.DAY_OF_YEAR, days);
    return calendar;
  }
}
