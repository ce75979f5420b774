/*
 * Keeps registered operations in a map keyed by id, each paired with its parsed CronExpression,
 * plus one daemon thread that wakes at every minute boundary. On each wake the thread collects the
 * operations whose expression matches, under the lock. It then hands each one to the
 * ActivityManager outside the lock. One lock guards both the map and the thread field.
 * Registrations made before start, or kept across stop and start, stay in the map.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.ZELogger;
import com.jalretia.lib.switches.Service;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Utils;

/**
 * Runs each registered CronOperation at every minute its cron string matches, on the activity
 * threads. Cron strings have the five usual fields (minute, hour, day of month, month, day of
 * week); each field is "*", a number, a range "a-b", a step "x/n" over either, or a comma list of
 * these. As in cron, when both day fields are restricted a day matching either one is run.
 */
@Singleton
public class CronSchedulerService implements Service, ZELogger
{
  private static final long ONE_MINUTE_MS = 60L * 1000L;

  private final ActivityManager                   mActivityManager;
  /**
   * Insertion-ordered, so operations due in the same minute are handed over in the order they were
   * first registered; re-registering an id keeps its place.
   */
  private final Map<String, ScheduledOperation>   mOperations;
  private final Object                            mLock;
  /**
   * Non-null only while the service runs; loop compares it with the running thread so that a
   * retired thread ends itself.
   */
  @Nullable private Thread                        mThread;
  private volatile boolean                        mStopped;

  @Inject
  public CronSchedulerService(ActivityManager activityManager)
  {
    mActivityManager = activityManager;
    mOperations = new LinkedHashMap<String, ScheduledOperation>();
    mLock = new Object();
    mThread = null;
    mStopped = true;
  }

  /**
   * Registers the operation, or reads its cron string again if it is registered already. An
   * operation whose cron string cannot be read is not scheduled.
   */
  public void updateCronOperation(@NotNull CronOperation operation)
  {
    CronExpression expression;
    try
    {
      // Parsed before the lock is taken, so a bad string never reaches the map.
      expression = CronExpression.parse(operation.getCronString());
    }
    catch (IllegalArgumentException ex)
    {
      ZELog.core.err(this, "Invalid cron string for " + operation.getName() + ": " + ex.getMessage());
      // A bad string unregisters the operation, so an earlier valid schedule stops running rather
      // than continuing unchanged.
      removeCronOperation(operation);
      return;
    }

    synchronized (mLock)
    {
      // The id is assigned once and kept, so later updates replace the same map entry instead of
      // adding a second one.
      if (operation.getId() == null)
      {
        operation.setId(UUID.randomUUID().toString());
      }
      mOperations.put(operation.getId(), new ScheduledOperation(operation, expression));
    }
    ZELog.core.debug(this, "Scheduled " + operation.getName() + " at \"" + operation.getCronString() + "\"");
  }

  public void removeCronOperation(@NotNull CronOperation operation)
  {
    String id = operation.getId();
    if (id == null)
    {
      return;
    }
    synchronized (mLock)
    {
      mOperations.remove(id);
    }
  }

  public boolean hasCronOperation(@NotNull CronOperation operation)
  {
    String id = operation.getId();
    if (id == null)
    {
      return false;
    }
    synchronized (mLock)
    {
      return mOperations.containsKey(id);
    }
  }

  /**
   * Takes a changed cron string into account; an operation not registered stays unregistered.
   */
  public void refresh(@NotNull CronOperation operation)
  {
    // An operation that is not registered, including one dropped earlier for a bad cron string,
    // stays unscheduled here.
    if (hasCronOperation(operation))
    {
      updateCronOperation(operation);
    }
  }

  @Override
  public void start() throws ServiceStartException
  {
    synchronized (mLock)
    {
      if (mThread != null)
      {
        return;
      }
      mStopped = false;
      mThread = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          loop();
        }
      }, getLoggerName());
      mThread.setDaemon(true);
      mThread.start();
    }
  }

  @Override
  public void stop()
  {
    Thread thread;
    synchronized (mLock)
    {
      // The field is cleared under the lock before the interrupt, so the old loop fails its next
      // isCurrentThread test, and a later start can create a fresh thread.
      thread = mThread;
      mThread = null;
      mStopped = true;
    }
    if (thread != null)
    {
      thread.interrupt();
    }
  }

  private void loop()
  {
    // Starts from the current minute, so a start at 10:00:30 first runs the operations for 10:01,
    // not 10:00.
    long lastMinute = System.currentTimeMillis() / ONE_MINUTE_MS;
    while (isCurrentThread())
    {
      long now = System.currentTimeMillis();
      // Rounds up to the next whole minute: at now = 125000 ms the sleep is 180000 - 125000 =
      // 55000 ms.
      long nextMinuteStart = (now / ONE_MINUTE_MS + 1) * ONE_MINUTE_MS;
      try
      {
        Thread.sleep(Math.max(1L, nextMinuteStart - now));
      }
      catch (InterruptedException ex)
      {
        // After an interrupt from stop, the loop test fails and the thread ends; any other
        // interrupt simply starts a new wait.
        continue;
      }
      long minute = System.currentTimeMillis() / ONE_MINUTE_MS;
      // Minutes missed while the clock jumped or the thread was late are not caught up.
      if (minute <= lastMinute)
      {
        // A wake-up still inside the last minute run, or after the clock moved back, runs nothing
        // until a later minute.
        continue;
      }
      lastMinute = minute;
      runMatching(minute * ONE_MINUTE_MS);
    }
  }

  private boolean isCurrentThread()
  {
    synchronized (mLock)
    {
      // mStopped ends the loop after stop, and the thread comparison ends an old thread that is
      // still running after a stop and a quick restart.
      return !mStopped && mThread == Thread.currentThread();
    }
  }

  private void runMatching(long minuteStartMs)
  {
    // A new GregorianCalendar uses the JVM's default time zone, so cron strings are matched in
    // local time.
    Calendar calendar = new GregorianCalendar();
    calendar.setTimeInMillis(minuteStartMs);

    List<CronOperation> due = new ArrayList<CronOperation>();
    // Only matching happens under the lock; operations are handed over after it is released, so
    // registration calls do not wait on queuing.
    synchronized (mLock)
    {
      for (ScheduledOperation scheduled : mOperations.values())
      {
        if (scheduled.mExpression.matches(calendar))
        {
          due.add(scheduled.mOperation);
        }
      }
    }

    for (final CronOperation operation : due)
    {
      ZELog.core.debug(this, "Running cron operation " + operation.getName());
      mActivityManager.addActivity(new Runnable()
      {
        @Override
        public void run()
        {
          // A throwable from one operation is logged here and does not leave the activity.
          try
          {
            operation.run();
          }
          catch (Throwable ex)
          {
            ZELog.core.err(CronSchedulerService.this, "Cron operation " + operation.getName() + " failed: " + Utils.exceptionToString(ex));
          }
        }
      });
    }
  }

  @Override
  public String getLoggerName()
  {
    return "Cron Scheduler";
  }

  /**
   * Pairs an operation with the expression parsed at registration, so a changed cron string
   * matters only after updateCronOperation or refresh.
   */
  private static class ScheduledOperation
  {
    final CronOperation  mOperation;
    final CronExpression mExpression;

    ScheduledOperation(CronOperation operation, CronExpression expression)
    {
      mOperation = operation;
      mExpression = expression;
    }
  }

  /**
   * A parsed five-field cron string.
   */
  static class CronExpression
  {
    private final BitSet  mMinutes;
    private final BitSet  mHours;
    private final BitSet  mDaysOfMonth;
    private final BitSet  mMonths;
    private final BitSet  mDaysOfWeek;
    private final boolean mAnyDayOfMonth;
    private final boolean mAnyDayOfWeek;

    private CronExpression(String[] fields)
    {
      mMinutes = parseField(fields[0], 0, 59);
      mHours = parseField(fields[1], 0, 23);
      mDaysOfMonth = parseField(fields[2], 1, 31);
      mMonths = parseField(fields[3], 1, 12);
      mDaysOfWeek = parseField(fields[4], 0, 7);
      // Day of week 7 is folded into 0 so that both spellings of Sunday match; matches never tests
      // bit 7.
      if (mDaysOfWeek.get(7))
      {
        mDaysOfWeek.set(0);
      }
      mAnyDayOfMonth = fields[2].startsWith("*");
      mAnyDayOfWeek = fields[4].startsWith("*");
    }

    static CronExpression parse(@Nullable String cronString)
    {
      if (cronString == null)
      {
        throw new IllegalArgumentException("no cron string");
      }
      String[] fields = cronString.trim().split("\\s+");
      if (fields.length != 5)
      {
        throw new IllegalArgumentException("expected 5 fields in \"" + cronString + "\"");
      }
      return new CronExpression(fields);
    }

    boolean matches(Calendar calendar)
    {
      // Calendar.MONTH counts from 0, hence the + 1 to reach cron's 1 to 12.
      if (!mMinutes.get(calendar.get(Calendar.MINUTE))
        || !mHours.get(calendar.get(Calendar.HOUR_OF_DAY))
        || !mMonths.get(calendar.get(Calendar.MONTH) + 1))
      {
        return false;
      }
      boolean dayOfMonth = mDaysOfMonth.get(calendar.get(Calendar.DAY_OF_MONTH));
      // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so subtracting SUNDAY gives 0 for Sunday
      // through 6 for Saturday.
      boolean dayOfWeek = mDaysOfWeek.get(calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
      // If either day field starts with "*", both must match, which in effect tests only the
      // restricted field; only when both are restricted is either day enough, so "0 0 13 * 5" runs
      // on every 13th and on every Friday.
      if (mAnyDayOfMonth || mAnyDayOfWeek)
      {
        return dayOfMonth && dayOfWeek;
      }
      return dayOfMonth || dayOfWeek;
    }

    private static BitSet parseField(String field, int min, int max)
    {
      BitSet values = new BitSet(max + 1);
      for (String part : field.split(","))
      {
        int step = 1;
        String range = part;
        int slash = part.indexOf('/');
        if (slash >= 0)
        {
          step = parseNumber(part.substring(slash + 1), 1, Integer.MAX_VALUE, field);
          range = part.substring(0, slash);
        }

        int from;
        int to;
        if (range.equals("*"))
        {
          from = min;
          to = max;
        }
        else
        {
          int dash = range.indexOf('-');
          // Requiring dash > 0 means a leading "-" is not read as a range, so "-5" goes to
          // parseNumber and fails the range check.
          if (dash > 0)
          {
            from = parseNumber(range.substring(0, dash), min, max, field);
            to = parseNumber(range.substring(dash + 1), min, max, field);
          }
          else
          {
            from = parseNumber(range, min, max, field);
            to = slash >= 0 ? max : from;
          }
        }
        if (from > to)
        {
          throw new IllegalArgumentException("empty range in \"" + field + "\"");
        }
        for (int value = from; value <= to; value += step)
        {
          values.set(value);
        }
      }
      return values;
    }

    private static int parseNumber(String text, int min, int max, String field)
    {
      int value;
      try
      {
        value = Integer.parseInt(text.trim());
      }
      catch (NumberFormatException ex)
      {
        throw new IllegalArgumentException("invalid value \"" + text + "\" in \"" + field + "\"");
      }
      if (value < min || value > max)
      {
        throw new IllegalArgumentException("value " + value + " out of range in \"" + field + "\"");
      }
      return value;
    }
  }
}
