/*
 * Assisted-injection factory for the two CalendarData extractors. The @Assisted names tell apart
 * the int parameters of the meeting-response overload, so they must match those on
 * MeetingResponseCalendarDataExtractor's constructor.
 */
package com.jalretia.mobile.v2.engine.calendar;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.calendar.Calendar;
import com.jalretia.mobile.v2.as.commands.Optional;

public interface CalendarDataExtractorFactory {

  public SendMailCalendarDataExtractor create(Calendar calendar, String mime);

  MeetingResponseCalendarDataExtractor create(@Assisted("userResponse") final int userResponse,
                                              @Assisted("calendarItemId") final int calendarItemId,
                                              @Assisted("instance") final Optional<Long> instance
     );
}
