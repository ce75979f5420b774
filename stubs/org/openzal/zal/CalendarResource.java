// Stand-in for the host mail server's API (org.openzal.zal): a calendar resource, an account that stands for a place or a thing.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

import java.util.Map;

public class CalendarResource extends Account
{
  public CalendarResource(@NotNull String name, @NotNull Map<String, Object> attrs)
  {
    super(EntryType.CALRESOURCE, name, attrs);
  }

  @Override
  public boolean isCalendarResource()
  {
    return true;
  }
}
