/*
 * Formats a stored millisecond timestamp as an ISO-style date-time string in a given time zone,
 * UTC by default, in either compact or extended form.
 */
package com.jalretia.mobile.v2.as.types;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UTCDateFormatter
{
	private final long    mSeconds;
	private final boolean mCalendarDate;

	public UTCDateFormatter(long timeStamp,boolean calendarDate)
	{
		mSeconds = timeStamp;
		mCalendarDate = calendarDate;
	}

	public String formatUTCDate()
	{
		return formatUTCDate(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Formats the date and the time separately and joins them with 'T' and a trailing 'Z';
	 * timestamp 0 in UTC gives "19700101T000000Z" when mCalendarDate is set, else
	 * "1970-01-01T00:00:00.000Z".
	 */
	public String formatUTCDate(TimeZone timeZone)
	{
		Date date = new Date(mSeconds);
		String strDate;

		SimpleDateFormat df1;
		if (mCalendarDate)
			df1 = new SimpleDateFormat("yyyyMMdd");
		else
			df1 = new SimpleDateFormat("yyyy-MM-dd");
		df1.setTimeZone(timeZone);
		strDate = df1.format(date);

		strDate += "T";

		SimpleDateFormat df2;
		if (mCalendarDate)
			df2 = new SimpleDateFormat("HHmmss");
		else
			df2 = new SimpleDateFormat("HH:mm:ss.SSS");
		df2.setTimeZone(timeZone);
		strDate += df2.format(date);

		strDate += "Z";

		return strDate;
	}


}
