/*
 * Clock whose time stands still at a settable instant, so code that reads the current time can be
 * exercised at chosen moments. Each setTime replaces the stored calendar, and now, getCurrentTime
 * and getDaysFromNow all derive from it.
 */
package com.jalretia.license;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.openzal.zal.lib.Clock;

public class TestClock implements Clock{
    private Calendar mWantedDate;

    public TestClock(int year, int month, int day, int hours, int minutes, int seconds) {
        this.setTime(year, month, day, hours, minutes, seconds);
    }

    public TestClock(int year, int month, int day) {
        this.setTime(year, month, day);
    }

    public TestClock(long time) {
        this.mWantedDate = new GregorianCalendar();
        this.mWantedDate.setTimeInMillis(time);
    }

    public final void setTime(long time) {
        this.mWantedDate = new GregorianCalendar();
        this.mWantedDate.setTimeInMillis(time);
    }

    /**
     * Sets local midnight of the given day. Month follows Calendar numbering, so 0 is January and
     * 11 is December.
     */
    public final void setTime(int year, int month, int day) {
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        this.mWantedDate = cal;
    }


    /**
     * Narrows minutes and seconds to int and delegates to the int overload.
     */
    public final void setTime(int year, int month, int day, int hours, long minutes, long seconds) {
        this.setTime(year, month, day, hours, (int)minutes, (int)seconds);
    }

    public final void setTime(int year, int month, int day, int hours, int minutes, int seconds) {
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, seconds);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        this.mWantedDate = cal;
    }

    @Override
    public long now() {
        return this.mWantedDate.getTimeInMillis();
    }

    @Override
    public Calendar getCurrentTime() {
        // Returns a fresh copy, so callers can change it without moving the clock.
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(this.mWantedDate.getTimeInMillis());
        return calendar;
    }

    @Override
    public Calendar getDaysFromNow(int numDays) {
        Calendar now = this.getCurrentTime();
        // A negative numDays moves backward. The clock itself stays put because only the copy is
        // changed.
        now.add(Calendar.DAY_OF_YEAR, numDays);
        return now;
    }
}
