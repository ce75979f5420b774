/*
 * Routes each log line of one module to the writers attached to it, kept in a list sorted by
 * descending priority and guarded by synchronizing on that list. The public level methods all
 * funnel into the private log overloads. Those given a logger, operation or account open a nested
 * context with CurrentLogContext.begin, set the name, freeze it and close it in a finally block,
 * so the thread's context stack is the same afterwards. The final dispatch copies the list under
 * the lock and calls the writers outside it, so attaching or detaching writers never waits on a
 * slow write.
 */
package com.jalretia.lib.log;

import com.jalretia.lib.UnableToFindLogger;
import com.jalretia.lib.log.writers.ZELogWriter;
import com.jalretia.op.ZEOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Account;

/**
 * The logger of one module. Each line goes, with the current log context, to every attached
 * writer that logs its level, highest priority first. A line logged for a logger, an operation or
 * an account carries that name in its context.
 */
public class ZELogModule
{
  private final String            mModuleName;
  private final List<ZELogWriter> mWriters = new ArrayList<ZELogWriter>();

  private static final Comparator<ZELogWriter> sByPriority = new Comparator<ZELogWriter>()
  {
    @Override
    public int compare(ZELogWriter a, ZELogWriter b)
    {
      // Putting b before a sorts in descending order, so a writer of priority 10 comes before one
      // of 5; Integer.compare avoids the overflow a subtraction could hit.
      return Integer.compare(b.getPriority(), a.getPriority());
    }
  };

  public ZELogModule(@NotNull String moduleName)
  {
    mModuleName = moduleName;
  }

  public String getModuleName()
  {
    return mModuleName;
  }

  /**
   * Short name of a level, the one of the method logging at it: debug, info, warn, err, crit.
   */
  public static String getNameForLevel(@NotNull SeverityLevel level)
  {
    switch (level)
    {
      case DEBUG:
        return "debug";
      case INFORMATION:
        return "info";
      case WARNING:
        return "warn";
      case ERROR:
        return "err";
      default:
        // CRITICAL is the only level left for the default branch.
        return "crit";
    }
  }

  /**
   * The level for a short name as given by getNameForLevel, or null for an unknown name.
   */
  @Nullable
  public static SeverityLevel getLevelForName(@Nullable String name)
  {
    for (SeverityLevel level : SeverityLevel.values())
    {
      // The comparison is exact and case-sensitive: "Info" or a null name finds nothing and
      // returns null.
      if (getNameForLevel(level).equals(name))
      {
        return level;
      }
    }
    return null;
  }

  public void addLogWriter(@NotNull ZELogWriter writer)
  {
    synchronized (mWriters)
    {
      // contains goes by the writer's equals, so attaching the same writer twice is ignored and it
      // never gets a line twice. Collections.sort is stable, so writers of equal priority keep the
      // order they were attached in.
      if (!mWriters.contains(writer))
      {
        mWriters.add(writer);
        Collections.sort(mWriters, sByPriority);
      }
    }
  }

  public void removeLogWriter(@Nullable ZELogWriter writer)
  {
    synchronized (mWriters)
    {
      // Removing a writer that is not attached, or null, leaves the list as it was; unlike removal
      // by id, the writer is not flushed.
      mWriters.remove(writer);
    }
  }

  /**
   * Removes the writer with the id; with onlyUserVisible, writers not visible to users are left
   * alone. Returns whether a writer was removed.
   */
  public boolean removeLogWriter(int id, boolean onlyUserVisible)
  {
    synchronized (mWriters)
    {
      for (ZELogWriter writer : mWriters)
      {
        if (writer.getId() == id && (!onlyUserVisible || writer.isUserVisible()))
        {
          // Removing inside the for-each works only because the method returns at once and the
          // iterator is never used again; the flush runs while the lock is held.
          mWriters.remove(writer);
          writer.flush();
          return true;
        }
      }
      return false;
    }
  }

  public boolean removeAllLogWriters(boolean onlyUserVisible)
  {
    boolean removed = false;
    synchronized (mWriters)
    {
      // Loops over a copy because it keeps going after a removal, which on the live list would
      // throw ConcurrentModificationException.
      for (ZELogWriter writer : new ArrayList<ZELogWriter>(mWriters))
      {
        if (!onlyUserVisible || writer.isUserVisible())
        {
          mWriters.remove(writer);
          writer.flush();
          removed = true;
        }
      }
    }
    return removed;
  }

  public ZELogWriter getLogWriter(int id, boolean onlyUserVisible) throws UnableToFindLogger
  {
    synchronized (mWriters)
    {
      for (ZELogWriter writer : mWriters)
      {
        if (writer.getId() == id && (!onlyUserVisible || writer.isUserVisible()))
        {
          return writer;
        }
      }
    }
    // Also thrown when a writer with the id exists but is hidden by onlyUserVisible.
    throw new UnableToFindLogger(id);
  }

  public List<ZELogWriter> listLogWriter(boolean onlyUserVisible)
  {
    List<ZELogWriter> list = new ArrayList<ZELogWriter>();
    synchronized (mWriters)
    {
      for (ZELogWriter writer : mWriters)
      {
        if (!onlyUserVisible || writer.isUserVisible())
        {
          list.add(writer);
        }
      }
    }
    return list;
  }

  /**
   * Whether any attached writer would write a line of this level.
   */
  public boolean isLogged(@NotNull SeverityLevel level)
  {
    synchronized (mWriters)
    {
      for (ZELogWriter writer : mWriters)
      {
        if (writer.isLogged(level))
        {
          return true;
        }
      }
    }
    return false;
  }

  private void log(SeverityLevel level, LogContext context, String message)
  {
    List<ZELogWriter> writers;
    synchronized (mWriters)
    {
      if (mWriters.isEmpty())
      {
        return;
      }
      // Writing happens on this copy outside the lock, so a writer removed meanwhile may still
      // receive this one line.
      writers = new ArrayList<ZELogWriter>(mWriters);
    }
    for (ZELogWriter writer : writers)
    {
      if (writer.isLogged(level))
      {
        writer.write(level, context, message);
      }
    }
  }

  private void log(SeverityLevel level, String message)
  {
    // No nested context here: the current one, or the frozen empty one, is passed on unchanged.
    log(level, CurrentLogContext.current(), message);
  }

  private void log(SeverityLevel level, @Nullable ZELogger logger, String message)
  {
    // The copy inherits the account, device and request fields from the caller's context; only the
    // logger name is replaced, and freezing keeps writers from changing it.
    LogContext context = CurrentLogContext.begin();
    try
    {
      if (logger != null)
      {
        context.setLoggerName(logger.getLoggerName());
      }
      log(level, context.freeze(), message);
    }
    finally
    {
      // Runs even when a writer throws, so the pushed context never stays on this thread's stack.
      CurrentLogContext.end();
    }
  }

  private void log(SeverityLevel level, @Nullable ZEOperation operation, String message)
  {
    LogContext context = CurrentLogContext.begin();
    try
    {
      if (operation != null)
      {
        context.setOperation(operation);
      }
      log(level, context.freeze(), message);
    }
    finally
    {
      CurrentLogContext.end();
    }
  }

  private void log(SeverityLevel level, @Nullable Account account, String message)
  {
    // Shares the combined path with no operation, so only the account name changes.
    log(level, null, account, message);
  }

  private void log(SeverityLevel level, @Nullable ZEOperation operation, @Nullable Account account, String message)
  {
    LogContext context = CurrentLogContext.begin();
    try
    {
      if (operation != null)
      {
        context.setOperation(operation);
      }
      // Set after the operation; a null account keeps the inherited account name.
      context.setAccount(account);
      log(level, context.freeze(), message);
    }
    finally
    {
      CurrentLogContext.end();
    }
  }

  public void debug(String message)
  {
    log(SeverityLevel.DEBUG, message);
  }

  public void debug(ZELogger logger, String message)
  {
    log(SeverityLevel.DEBUG, logger, message);
  }

  public void debug(ZEOperation operation, String message)
  {
    log(SeverityLevel.DEBUG, operation, message);
  }

  public void debug(Account account, String message)
  {
    log(SeverityLevel.DEBUG, account, message);
  }

  public void info(String message)
  {
    log(SeverityLevel.INFORMATION, message);
  }

  public void info(ZELogger logger, String message)
  {
    log(SeverityLevel.INFORMATION, logger, message);
  }

  public void info(ZEOperation operation, String message)
  {
    log(SeverityLevel.INFORMATION, operation, message);
  }

  public void info(Account account, String message)
  {
    log(SeverityLevel.INFORMATION, account, message);
  }

  public void info(ZEOperation operation, Account account, String message)
  {
    log(SeverityLevel.INFORMATION, operation, account, message);
  }

  public void warn(String message)
  {
    log(SeverityLevel.WARNING, message);
  }

  public void warn(ZELogger logger, String message)
  {
    log(SeverityLevel.WARNING, logger, message);
  }

  public void warn(ZEOperation operation, String message)
  {
    log(SeverityLevel.WARNING, operation, message);
  }

  public void warn(Account account, String message)
  {
    log(SeverityLevel.WARNING, account, message);
  }

  public void err(String message)
  {
    log(SeverityLevel.ERROR, message);
  }

  public void err(ZELogger logger, String message)
  {
    log(SeverityLevel.ERROR, logger, message);
  }

  public void err(ZEOperation operation, String message)
  {
    log(SeverityLevel.ERROR, operation, message);
  }

  public void err(Account account, String message)
  {
    log(SeverityLevel.ERROR, account, message);
  }

  public void err(ZEOperation operation, Account account, String message)
  {
    log(SeverityLevel.ERROR, operation, account, message);
  }

  public void crit(String message)
  {
    log(SeverityLevel.CRITICAL, message);
  }

  public void crit(ZELogger logger, String message)
  {
    log(SeverityLevel.CRITICAL, logger, message);
  }

  public void crit(ZEOperation operation, String message)
  {
    log(SeverityLevel.CRITICAL, operation, message);
  }

  public void crit(Account account, String message)
  {
    log(SeverityLevel.CRITICAL, account, message);
  }
}
