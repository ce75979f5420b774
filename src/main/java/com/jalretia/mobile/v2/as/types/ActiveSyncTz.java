/*
 * Turns a Base64 ActiveSync time zone string into an ICalendarTimezone. toICal decodes the buffer
 * and reads the standard bias and the standard name. When a standard transition month is set, it
 * also reads both transition times and their extra biases at fixed byte offsets, then hands
 * everything to WinTimeZoneInformation for conversion. When the name field is empty, an id such as
 * "GMT+01.00/+02.00" is built from the biases instead.
 */
package com.jalretia.mobile.v2.as.types;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.calendar.ICalendarTimezone;
import org.openzal.zal.calendar.WinSystemTime;
import org.openzal.zal.calendar.WinTimeZoneInformation;

public class ActiveSyncTz {
	private String mTimezoneString;

	/**
	 * Offsets follow the struct layout below: the name at 4 after the 4-byte bias, the standard
	 * date at 4+64=68, its month field at 68+2=70, the standard bias at 68+16=84, the daylight
	 * date at 84+4+64=152 and the daylight bias at 152+16=168.
	 */
	private final int STD_MONTH_OFFSET = 70;
	private final int STD_DATE_OFFSET = 68;
	private final int STD_NAME_OFFSET = 4;
	private final int STD_BIAS_OFFSET = 84;

	private final int DAYL_DATE_OFFSET = 152;
	private final int DAYL_BIAS_OFFSET = 168;

	public ActiveSyncTz(String tzstring)
	{
		mTimezoneString = tzstring;
	}

	public ICalendarTimezone toICal()
	{
		return tzFromActiveSync(mTimezoneString);
	}

	private final static String TimeZoneNull =
			"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA==";

	public static String getTimeZoneNull() {
		return TimeZoneNull;
	}

	private ICalendarTimezone tzFromActiveSync(String strTz) {
		//
		// The decoded buffer is laid out as:
		//
		// typedef struct {
		//      LONG     Bias;        // standard bias in minutes
		//      WCHAR    StandardName[32];
		//      SYSTEMTIME StandardDate;
		//      LONG     StandardBias; // bias for standard time
		//      WCHAR    DaylightName[32];
		//      SYSTEMTIME DaylightDate;
		//      LONG     DaylightBias;    // bias for daylight time
		// } TIME_ZONE_INFORMATION
		//
		// Transition dates and biases are read only when the standard month is not zero.

		byte[] buff = Base64.decodeBase64(strTz);
		WinSystemTime st1 = null;
		WinSystemTime st2 = null;
		int bias1 = 0;
		int bias2 = 0;

		int bias = readInt(buff, 0);
		// Only the low byte of the standard month is tested; when it is zero both transition times
		// stay null and both extra biases stay 0, so createTzUID yields a single offset.
		if (buff[STD_MONTH_OFFSET] != 0) {
			st1 = readActiveSyncSystemtime(buff, STD_DATE_OFFSET);
			bias1 = readInt(buff, STD_BIAS_OFFSET);
			st2 = readActiveSyncSystemtime(buff, DAYL_DATE_OFFSET);
			bias2 = readInt(buff, DAYL_BIAS_OFFSET);
		}

		String tzId = readString(buff, STD_NAME_OFFSET, 32);

		if (tzId.isEmpty()) {
			tzId = createTzUID(st1, st2, bias, bias1, bias2);
		}

		WinTimeZoneInformation winTimeZoneInfo = new WinTimeZoneInformation(tzId, bias,
				st1, bias1,
				null, st2, bias2, null);

		return winTimeZoneInfo.toICal();
	}

	/**
	 * Reads the eight little-endian 16-bit fields of a SYSTEMTIME in struct order; a structure
	 * with every field zero gives null rather than a WinSystemTime.
	 */
	@Nullable
	private WinSystemTime readActiveSyncSystemtime(byte[] buff, int offset) {
		int year = readShort(buff, offset + 0);
		int month = readShort(buff, offset + 2);
		int dayOfWeek = readShort(buff, offset + 4);
		int day = readShort(buff, offset + 6);
		int hour = readShort(buff, offset + 8);
		int minute = readShort(buff, offset + 10);
		int second = readShort(buff, offset + 12);
		int msecond = readShort(buff, offset + 14);

		if (year == 0 && month == 0 && dayOfWeek == 0 && day == 0 && hour == 0 && minute == 0 && second == 0 && msecond == 0) {
			return null;
		}
		return new WinSystemTime(year, month, dayOfWeek, day, hour, minute, second, msecond);
	}

	/**
	 * Builds a fallback id from the total offsets bias+bias1 and bias+bias2, split into hours and
	 * minutes and padded to two digits, with '+' written for a negative total. Example: bias -90,
	 * bias1 0, bias2 -60 gives totals -90 (1h 30m) and -150 (2h 30m), so "GMT+01.30/+02.30"; the
	 * second part is appended only when hours, minutes or sign differ.
	 */
	private static String createTzUID(WinSystemTime st1, WinSystemTime st2,
			int bias, int bias1, int bias2) {
		int bias1h = Math.abs((bias + bias1) / 60);
		int bias2h = Math.abs((bias + bias2) / 60);
		int bias1m = Math.abs((bias + bias1) % 60);
		int bias2m = Math.abs((bias + bias2) % 60);

		String zbias1h = (bias1h >= 10) ? "" : "0";
		String zbias2h = (bias2h >= 10) ? "" : "0";
		String zbias1m = (bias1m >= 10) ? "" : "0";
		String zbias2m = (bias2m >= 10) ? "" : "0";

		//warning: on the maps GMT+2 means minus sign and GMT-2 plus sign
		boolean bias1p = (bias + bias1) < 0;
		boolean bias2p = (bias + bias2) < 0;

		String str = "GMT" + ((bias1p) ? '+' : '-') + zbias1h + bias1h + "." + zbias1m + bias1m;

		if (bias1h != bias2h || bias1m != bias2m || bias1p != bias2p) {
			str += "/" + ((bias2p) ? '+' : '-') + zbias2h + bias2h + "." + zbias2m +
				   bias2m;
		}

		return str;
	}

	/**
	 * Copies size*2 bytes from offset, decodes them as UTF-8 and removes every NUL character, so
	 * zero padding after the name disappears.
	 */
	public String readString(byte[] buff, int offset, int size) {
		byte[] rawStr = new byte[size * 2];
		for (int idx = 0; idx < rawStr.length; idx++) {
			rawStr[idx] = buff[offset + idx];
		}

		try {
			return new String(rawStr, "UTF-8").replace("\0", "");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Assembles a little-endian 32-bit int; the last mask keeps the whole top byte including its
	 * sign, so bytes C4 FF FF FF give -60.
	 */
	private int readInt(byte[] buff, int offset) {
		return	((buff[offset + 0] << 0)  & 0xff) |
				((buff[offset + 1] << 8)  & 0xff00) |
				((buff[offset + 2] << 16) & 0xff0000) |
				((buff[offset + 3] << 24) & ~0xffffff);
	}

	/**
	 * Assembles a little-endian 16-bit value as unsigned, in the range 0 to 65535.
	 */
	private int readShort(byte[] buff, int offset) {
		return ((buff[offset + 0] << 0) & 0xff) | ((buff[offset + 1] << 8) & 0xff00);
	}
}
