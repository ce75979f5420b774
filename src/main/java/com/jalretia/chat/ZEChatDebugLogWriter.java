/*
 * A file log writer that drops every message while its volatile flag is off. It starts off and is
 * switched by setEnabled or stop, and both flush when turning off.
 */
package com.jalretia.chat;

import com.google.inject.Singleton;
import com.jalretia.lib.log.LogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.writers.ZEFileLogWriter;

/**
 * The chat debug log (/opt/zimbra/log/zxchat.log), written only while enabled (ZxChat_LogEnabled).
 */
@Singleton
public class ZEChatDebugLogWriter extends ZEFileLogWriter
{
  public static final String LOG_PATH = "/opt/zimbra/log/zxchat.log";

  /**
   * Volatile so a change made by setEnabled on one thread is seen by write calls on other threads.
   */
  private volatile boolean mEnabled;

  public ZEChatDebugLogWriter()
  {
    super(LOG_PATH);
    mEnabled = false;
  }

  public void setEnabled(boolean enabled)
  {
    mEnabled = enabled;
    // Flushing on disable makes sure lines buffered while enabled reach the file.
    if (!enabled)
    {
      flush();
    }
  }

  public boolean isEnabled()
  {
    return mEnabled;
  }

  @Override
  public boolean write(SeverityLevel level, LogContext ctxt, String msg)
  {
    // Returns false so the caller sees the message was not written.
    if (!mEnabled)
    {
      return false;
    }
    return super.write(level, ctxt, msg);
  }

  public void stop()
  {
    // The flag is cleared before the flush, so writes that arrive after this point return false
    // instead of adding to the buffer.
    mEnabled = false;
    flush();
  }

  @Override
  public int getPriority()
  {
    return 120;
  }

  @Override
  public boolean isUserVisible()
  {
    return false;
  }

  @Override
  public String getName()
  {
    return "ChatDebugLogger";
  }

  @Override
  public String getDescription()
  {
    return "Logging chat messages and events";
  }
}
