// Stand-in for the host mail server's API (org.openzal.zal): the host's loggers and per-thread log context.
package org.openzal.zal.log;

import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZimbraLog
{
  private static final ThreadLocal<Map<String, String>> sContext = new ThreadLocal<Map<String, String>>()
  {
    @Override
    protected Map<String, String> initialValue()
    {
      return new LinkedHashMap<String, String>();
    }
  };

  public static final Log extensions = new Log("zimbra.extensions");
  public static final Log sync       = new Log("zimbra.sync");

  /**
   * Adds key=value to the context printed in front of this thread's log lines.
   */
  public static void addToContext(String key, String value)
  {
    if (value == null) {
      sContext.get().remove(key);
    } else {
      sContext.get().put(key, value);
    }
  }

  public static void clearContext()
  {
    sContext.get().clear();
  }

  @NotNull
  private static String contextPrefix()
  {
    Map<String, String> context = sContext.get();
    if (context.isEmpty()) {
      return "";
    }
    StringBuilder sb = new StringBuilder("[");
    for (Map.Entry<String, String> entry : context.entrySet()) {
      sb.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
    }
    return sb.append("] ").toString();
  }

  public static class Log
  {
    private final Logger mLogger;

    Log(String name)
    {
      mLogger = Logger.getLogger(name);
    }

    public void debug(String message)
    {
      mLogger.log(Level.FINE, contextPrefix() + message);
    }

    public void info(String message)
    {
      mLogger.log(Level.INFO, contextPrefix() + message);
    }

    public void warn(String message)
    {
      mLogger.log(Level.WARNING, contextPrefix() + message);
    }

    public void error(String message)
    {
      mLogger.log(Level.SEVERE, contextPrefix() + message);
    }

    /**
     * java.util.logging has no fatal level, so this stub logs at SEVERE with a "FATAL" prefix,
     * whereas the host's log4j-based logger has a separate FATAL level.
     */
    public void fatal(String message)
    {
      mLogger.log(Level.SEVERE, "FATAL " + contextPrefix() + message);
    }
  }
}
