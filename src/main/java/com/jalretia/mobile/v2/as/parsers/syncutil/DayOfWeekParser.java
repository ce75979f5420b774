/*
 * Turns a recurrence day bitmask read from the stream into DayOfWeek values, and can shift those
 * values by a given first day of the week.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.events.types.DayOfWeek;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.Nullable;

public class DayOfWeekParser{

  public List<DayOfWeek> parse(ASWbxmlParser parser) throws IOException {

    int value = parser.readInt();
    List<DayOfWeek> days = new ArrayList<>();
    // 127 sets all seven bits, 1+2+4+8+16+32+64, yet is read as the last day of the month rather
    // than as every day.
    if(value == 127){
      return Collections.singletonList(DayOfWeek.LastDayOfMonth);
    }

    // Each bit adds one day in Sunday-to-Saturday order; for example 10 = 2 + 8 yields Monday then
    // Wednesday, and 0 yields an empty list.
    if((value & 1) == 1) days.add(DayOfWeek.Sunday);

    if((value & 2) == 2) days.add(DayOfWeek.Monday);

    if((value & 4) == 4) days.add(DayOfWeek.Tuesday);

    if((value & 8) == 8) days.add(DayOfWeek.Wednesday);

    if((value & 16) == 16) days.add(DayOfWeek.Thursday);

    if((value & 32) == 32) days.add(DayOfWeek.Friday);

    if((value & 64) == 64) days.add(DayOfWeek.Saturday);


    return days;
  }

  public List<DayOfWeek> normalize(List<DayOfWeek> dayOfWeek, @Nullable DayOfWeek firstDayOfWeek){
    if(firstDayOfWeek == null || dayOfWeek.isEmpty() || DayOfWeek.Sunday.equals(firstDayOfWeek)){
      return dayOfWeek;
    }

    // Rewrites each element in place, so the caller's list itself is changed and returned; each
    // day becomes fromInt(((its number + first day's number) % 7) + 1), so numbers 3 and 2 give
    // fromInt(6).
    ListIterator<DayOfWeek> iterator = dayOfWeek.listIterator();
    while(iterator.hasNext()){
      DayOfWeek cur = iterator.next();
      iterator.set(DayOfWeek.fromInt(((cur.getNumDay()+firstDayOfWeek.getNumDay())%7)+1));
    }

    return dayOfWeek;

  }
}
