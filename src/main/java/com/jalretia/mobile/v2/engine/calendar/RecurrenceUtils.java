/*
 * Static helpers that translate between ActiveSync-style recurrence data and a RecurrenceRule.
 * createDayOfWeekList decodes a weekday bitmask, and isUsingDayOfMonth and createWeekOfMonth read
 * facets of an existing rule. getRecurrenceRule builds a new rule in the account's time zone from
 * a parsed CalendarRecurrence. No state is kept between calls.
 */
package com.jalretia.mobile.v2.engine.calendar;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.types.DayOfWeek;
import com.jalretia.mobile.v2.as.events.types.MonthOfYear;
import com.jalretia.mobile.v2.as.parsers.syncutil.CalendarRecurrence;
import com.jalretia.mobile.v2.engine.actions.utils.WeekOfMonth;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.openzal.zal.Mailbox;
import org.openzal.zal.calendar.ICalendarTimezone;
import org.openzal.zal.calendar.MapTimeZone;
import org.openzal.zal.calendar.RecurrenceRule;
import org.openzal.zal.calendar.WeekDayNum;

public class RecurrenceUtils
{
  /**
   * Bit 0 of the mask is Sunday and bit 6 is Saturday; higher bits are ignored. Days come out in
   * Sunday-to-Saturday order. For mask 10 (binary 1010), bits 1 and 3 are set, giving Monday and
   * Wednesday.
   */
  public static List<WeekDayNum> createDayOfWeekList(int mask)
  {
    List<WeekDayNum> dayList = new ArrayList<WeekDayNum>();
    for (int dayNum = 1; dayNum <= 7; dayNum++)
    {
      if ((mask & (1 << (dayNum - 1))) != 0)
      {
        int day;
        switch (dayNum)
        {
          case 2:
            day = Calendar.MONDAY;
            break;
          case 3:
            day = Calendar.TUESDAY;
            break;
          case 4:
            day = Calendar.WEDNESDAY;
            break;
          case 5:
            day = Calendar.THURSDAY;
            break;
          case 6:
            day = Calendar.FRIDAY;
            break;
          case 7:
            day = Calendar.SATURDAY;
            break;
          case 1:
          default:
            day = Calendar.SUNDAY;
            break;
        }

        dayList.add(new WeekDayNum(day));
      }
    }
    return dayList;
  }

  /**
   * True when the rule has no by-calendar-day entries, with a null list counting as empty.
   */
  public static boolean isUsingDayOfMonth(RecurrenceRule rule)
  {
    List dayList = rule.getByCalendarDayList();
    return dayList == null || dayList.isEmpty();
  }

  /**
   * Reads the first offset day, which must exist. An offset of 0 falls back to the first BYSETPOS
   * value when there is one. Negative positions are shifted by 6, so -1 becomes 5 and -2 becomes
   * 4.
   */
  public static int createWeekOfMonth(RecurrenceRule rule)
  {

    List<Integer> dayList = rule.getByOffsetDayList();
    int offset = dayList.get(0);
    if (offset == 0)
    {
      List<Integer> posList = rule.getBySetPosList();
      if (posList != null && !posList.isEmpty())
      {
        offset = posList.get(0);
      }
    }

    if (offset < 0)
    {
      offset = offset + 6;
    }

    return offset;
  }

  /**
   * Each optional field is copied only when present, and a recurrence type outside the six handled
   * values throws a RuntimeException. Monthly and MonthlyNthDay both map to MONTHLY, and Yearly
   * and YearlyNthDay both map to YEARLY, so only the lists set below distinguish them in the rule.
   */
  public static RecurrenceRule getRecurrenceRule(CalendarRecurrence recurrence, Mailbox mailbox)
  {
    ICalendarTimezone accountTimeZone = ICalendarTimezone.getAccountTimeZone(mailbox.getAccount());
    MapTimeZone tzMap = new MapTimeZone(accountTimeZone);
    RecurrenceRule recurrenceRule = new RecurrenceRule(tzMap);

    switch (recurrence.getType().getValue())
    {
      case Daily:
        recurrenceRule.setFrequency(RecurrenceRule.Frequency.DAILY);
        break;
      case Weekly:
        recurrenceRule.setFrequency(RecurrenceRule.Frequency.WEEKLY);
        break;
      case Monthly:
      case MonthlyNthDay:
        recurrenceRule.setFrequency(RecurrenceRule.Frequency.MONTHLY);
        break;
      case Yearly:
      case YearlyNthDay:
        recurrenceRule.setFrequency(RecurrenceRule.Frequency.YEARLY);
        break;
      default:
        throw new RuntimeException();
    }

    if (recurrence.getUntilDate().hasValue())
    {
      recurrenceRule.setUntil(recurrence.getUntilDate().getValue().getTime());
    }

    if (recurrence.getOccurenceNumber().hasValue())
    {
      recurrenceRule.setCount(recurrence.getOccurenceNumber().getValue());
    }

    if (recurrence.getInterval().hasValue())
    {
      recurrenceRule.setInterval(recurrence.getInterval().getValue());
    }

    List<DayOfWeek> dayList = recurrence.getDayOfWeek();
    if (!dayList.isEmpty())
    {
      List<WeekDayNum> listWeekDayNum = new ArrayList<WeekDayNum>();
      for (DayOfWeek day : dayList)
      {
        listWeekDayNum.add(new WeekDayNum(day.getNumDay() + 1));
      }

      Optional<WeekOfMonth> weekOfMonth = recurrence.getWeekOfMonth();
      if(weekOfMonth.hasValue()) {
        // The week-of-month ordinal is attached only to the first listed day, before the list is
        // sorted with DayComparator.
        listWeekDayNum.get(0).setOrdinal(weekOfMonth.getValue().toZimbra());
      }

      Collections.sort(listWeekDayNum, new WeekDayNum.DayComparator());

      recurrenceRule.setByDayList(listWeekDayNum);
    }

    // A day of month of 0 is treated the same as an absent one.
    if (recurrence.getDayOfMonth().hasValue() && recurrence.getDayOfMonth().getValue() != 0)
    {
      List<Integer> list = new ArrayList<Integer>();
      list.add(recurrence.getDayOfMonth().getValue());

      recurrenceRule.setByMonthDayList(list);
    }

    if (recurrence.getMonthOfYear().hasValue())
    {
      List<Integer> list = new ArrayList<Integer>();
      // The enum's position gives the month number, so its first constant maps to 1.
      list.add(recurrence.getMonthOfYear().getValue().ordinal() + 1);

      recurrenceRule.setByMonthList(list);
    }

    return recurrenceRule;
  }
}
