/*
 * Converts an iCalendar time zone into the Base64 text of a fixed 172-byte, little-endian
 * ActiveSync time zone blob. Both public converters go through createActiveSyncTimeZone, which
 * first builds Windows time zone information via convertICalToWindowsTimeZone. That method
 * normalizes the daylight and standard onsets with normalizeSimpleOnSet before turning them into
 * system times. The blob is then filled by the small write helpers at the offsets given by the
 * layout constants.
 */
package com.jalretia.mobile.v2.engine.calendar;

import com.jalretia.annotations.VisibleForTesting;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Utils;
import org.openzal.zal.calendar.ICalendarTimezone;
import org.openzal.zal.calendar.WinSystemTime;
import org.openzal.zal.calendar.WinTimeZoneInformation;

public class ICalTz {


  public ICalTz(ICalendarTimezone iCalTimeZone) {
    mICalTimeZone = iCalTimeZone;
  }

  public String toActiveSync() {
    return createActiveSyncTimeZone(mICalTimeZone, true);
  }

  /**
   * Produces the same blob as toActiveSync, but with both name slots left zero-filled.
   */
  @VisibleForTesting
  public String toActiveSyncWithoutName() {
    return createActiveSyncTimeZone(mICalTimeZone, false);
  }

  /**
   * Runs the onset fields through a cleared, lenient GregorianCalendar so that out-of-range values
   * carry into their neighbours; for example, minute 60 at hour 2 comes back as hour 3, minute 0.
   * Week, weekday, month and day of month are only set and read back when positive, so zero or
   * negative values pass through unchanged. A null onset returns null.
   */
  @Nullable
  public ICalendarTimezone.SimpleOnset normalizeSimpleOnSet(@Nullable ICalendarTimezone.SimpleOnset simpleOnset) {
    if (simpleOnset == null) {
      return null;
    }

    int week = simpleOnset.getWeek();
    int dayOfWeek = simpleOnset.getDayOfWeek();
    int month = simpleOnset.getMonth();
    int dayOfMonth = simpleOnset.getDayOfMonth();
    int hour = simpleOnset.getHour();
    int minute = simpleOnset.getMinute();
    int second = simpleOnset.getSecond();

    GregorianCalendar cal = new GregorianCalendar();
    cal.clear();
    if(week > 0)
      cal.set(Calendar.WEEK_OF_MONTH, week);
    if(dayOfWeek > 0)
      cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
    // The onset month is 1-based while Calendar.MONTH is 0-based, hence the shift here and the
    // shift back below.
    if(month > 0)
      cal.set(Calendar.MONTH, month - 1);
    if(dayOfMonth > 0)
      cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    cal.set(Calendar.SECOND, second);

    if(week > 0)
      week = cal.get(Calendar.WEEK_OF_MONTH);
    if(dayOfWeek > 0)
      dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
    if(month > 0)
      month = 1 + cal.get(Calendar.MONTH);
    if(dayOfMonth > 0)
      dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    hour = cal.get(Calendar.HOUR_OF_DAY);
    minute = cal.get(Calendar.MINUTE);
    second = cal.get(Calendar.SECOND);

    // A week of 5 or more is rewritten as week 1 of the following month, wrapping December to
    // January: week 5 of month 12 becomes week 1 of month 1.
    if(week >= 5) {
      month += 1;
      week = 1;
      if (month > 12)
        month = 1;
    }

    return new ICalendarTimezone.SimpleOnset(week, dayOfWeek, month, dayOfMonth, hour, minute, second, true);
  }

  /**
   * Offsets arrive in milliseconds and become minutes through the divisions below. The bias is the
   * negated standard offset, and the daylight bias is relative to it: a standard offset of 3600000
   * and a daylight offset of 7200000 give a bias of -60 and a daylight bias of -60. The standard
   * bias is passed as 0.
   */
  public WinTimeZoneInformation convertICalToWindowsTimeZone(ICalendarTimezone icalTz) {
    WinSystemTime daylightDate =
       Utils.windowsSystemTimeFromSimpleOnset(normalizeSimpleOnSet(icalTz.getDaylightOnset()));
    WinSystemTime standardDate =
       Utils.windowsSystemTimeFromSimpleOnset(normalizeSimpleOnSet(icalTz.getStandardOnset()));
    int bias = -1 * icalTz.getStandardOffset();
    int daylightBias = (-1 * icalTz.getDaylightOffset()) - bias;
    return new WinTimeZoneInformation(
       icalTz.getID(),
       bias / 60 / 1000,
       standardDate,
       0,
       icalTz.getStandardTzname(),
       daylightDate,
       daylightBias / 60 / 1000,
       icalTz.getDaylightTzname()
    );
  }

  /**
   * Starts from a zero-filled buffer, so any slot not written stays zero. Without writeName both
   * name slots stay empty, and when the zone has no daylight time only the bias at offset 0 is
   * set.
   */
  private String createActiveSyncTimeZone(ICalendarTimezone tz, boolean writeName) {
    WinTimeZoneInformation winTimeZoneInfo = convertICalToWindowsTimeZone(tz);
    byte[] buff = new byte[ACTIVE_SYNC_TIME_ZONE_BLOB_LEN];
    writeInt(buff, 0, winTimeZoneInfo.getBiasMins());

    byte[] stdName;
    try{
      String id = tz.getID();
      // The ID is used for both name slots. Capping it at 31 characters gives at most 62 UTF-16LE
      // bytes, which fits each 64-byte slot and leaves the slot's last two bytes zero.
      stdName = id.substring(0, Math.min(id.length(), ACTIVE_SYNC_TIME_ZONE_NAME_MAX_LEN)).getBytes("UTF-16LE");
    } catch (UnsupportedEncodingException e) {
      // Java always supports UTF-16LE, so this is not reached in practice.
      throw new RuntimeException(e);
    }

    if(writeName) {
      writeString(buff, stdName, ACTIVE_SYNC_TIME_ZONE_NAME_OFFSET);
      writeString(buff, stdName, ACTIVE_SYNC_TIME_ZONE_DAYLIGHT_NAME_OFFSET);
    }

    if(tz.useDaylightTime()) {
      writeActiveSyncSystemtime(buff, ACTIVE_SYNC_TIME_ZONE_STANDARD_DATE_OFFSET, winTimeZoneInfo.getStandardDate());
      writeInt(buff, ACTIVE_SYNC_TIME_ZONE_STANDARD_BIAS_OFFSET, winTimeZoneInfo.getStandardBiasMins());
      writeActiveSyncSystemtime(buff, ACTIVE_SYNC_TIME_ZONE_DAYLIGHT_DATE_OFFSET, winTimeZoneInfo.getDaylightDate());
      writeInt(buff, ACTIVE_SYNC_TIME_ZONE_DAYLIGHT_BIAS_OFFSET, winTimeZoneInfo.getDaylightBiasMins());
    }

    return new String(Base64.encodeBase64(buff));
  }
  private void writeString(byte[] buff, byte[] bytes, int offset) {
    for (int idx=0; idx < bytes.length; idx += 1) {
      buff[idx + offset] = bytes[idx];
    }
  }
  /**
   * Writes the eight fields as consecutive 16-bit values, 16 bytes in all, which matches the gap
   * between each date offset and the bias offset after it.
   */
  private void writeActiveSyncSystemtime(byte[] buff, int offset, WinSystemTime sysTime) {
    writeShort(buff, offset+0, sysTime.getYear());
    writeShort(buff, offset+2, sysTime.getMonth());
    writeShort(buff, offset+4, sysTime.getDayOfWeek());
    writeShort(buff, offset+6, sysTime.getDay());
    writeShort(buff, offset+8, sysTime.getHour());
    writeShort(buff, offset+10, sysTime.getMinute());
    writeShort(buff, offset+12, sysTime.getSecond());
    writeShort(buff, offset+14, sysTime.getMilliseconds());
  }
  /**
   * Writes the lowest byte first, so -60 is written as C4 FF FF FF.
   */
  private void writeInt(byte[] buff, int offset, int value) {
    buff[offset+0] = (byte)((value >>>  0) & 0xFF);
    buff[offset+1] = (byte)((value >>>  8) & 0xFF);
    buff[offset+2] = (byte)((value >>> 16) & 0xFF);
    buff[offset+3] = (byte)((value >>> 24) & 0xFF);
  }
  /**
   * Keeps only the low 16 bits of value, least significant byte first.
   */
  private void writeShort(byte[] buff, int offset, int value) {
    buff[offset+0] = (byte)((value >>>  0) & 0xFF);
    buff[offset+1] = (byte)((value >>>  8) & 0xFF);
  }

  // layout of the ActiveSync time zone blob
  private static final int ACTIVE_SYNC_TIME_ZONE_BLOB_LEN = 172;
  private static final int ACTIVE_SYNC_TIME_ZONE_NAME_MAX_LEN = 31;
  private static final int ACTIVE_SYNC_TIME_ZONE_NAME_OFFSET = 4;
  private static final int ACTIVE_SYNC_TIME_ZONE_STANDARD_DATE_OFFSET = 68;
  private static final int ACTIVE_SYNC_TIME_ZONE_STANDARD_BIAS_OFFSET = 84;
  private static final int ACTIVE_SYNC_TIME_ZONE_DAYLIGHT_NAME_OFFSET = 88;
  private static final int ACTIVE_SYNC_TIME_ZONE_DAYLIGHT_DATE_OFFSET = 152;
  private static final int ACTIVE_SYNC_TIME_ZONE_DAYLIGHT_BIAS_OFFSET = 168;

  private ICalendarTimezone mICalTimeZone;

  @Override
  public String toString() {
    return "ICalTz{" +
       "mICalTimeZone=" + mICalTimeZone +
       '}';
  }
}
