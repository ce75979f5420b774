/*
 * Forwards mobile-module messages to ZimbraLog.sync, first rebuilding the ZimbraLog context for
 * the current thread from the request's account, device, network and protocol details. The writer
 * has a high priority, is hidden from user selection, and checks messages against its level both
 * in isLogged and inside write.
 */
package com.jalretia.mobile;

import com.jalretia.lib.log.LogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.writers.ZELogWriter;

import org.openzal.zal.log.ZimbraLog;

public class ZEMobileLogWriter extends ZELogWriter
{
  @Override
  public int getPriority()
  {
    return 1000;
  }

  @Override
  public boolean isUserVisible()
  {
	  return false;//user is not allowed to select that log writer as active
  }

  @Override
  public String getName()
  {
    return "SyncLogger";
  }

  @Override
  public String getDescription()
  {
    return "Logging mobile module";
  }

  @Override
  public boolean isLogged(SeverityLevel level)
  {
    return level.compareTo(getLevel()) >= 0;
  }

  @Override
  public boolean write(SeverityLevel level, LogContext ctxt, String msg)
  {
      String threadId = Long.toString(Thread.currentThread().getId());
      // The context is cleared and rebuilt on every call, even when the message is then filtered
      // out, so fields from an earlier request on this thread do not carry over; empty values and
      // non-positive request ids are left out.
      ZimbraLog.clearContext();
      ZimbraLog.addToContext("tid", threadId);
      if (!ctxt.getAccountName().isEmpty())
        ZimbraLog.addToContext("account", ctxt.getAccountName());
      if (!ctxt.getDeviceId().isEmpty())
        ZimbraLog.addToContext("id", ctxt.getDeviceId());
      if (!ctxt.getDeviceModel().isEmpty())
        ZimbraLog.addToContext("model", ctxt.getDeviceModel());
      if (!ctxt.getProxyIp().isEmpty())
        ZimbraLog.addToContext("proxy", ctxt.getProxyIp());
      if (!ctxt.getOriginalIp().isEmpty())
          ZimbraLog.addToContext("oip", ctxt.getOriginalIp());
      if (!ctxt.getEASVersion().isEmpty())
        ZimbraLog.addToContext("eas", ctxt.getEASVersion());
      if (ctxt.getRequestId() > 0)
        ZimbraLog.addToContext("rid", String.valueOf(ctxt.getRequestId()));

      if (level.compareTo(getLevel()) >= 0) {
        if (!ctxt.getLoggerName().isEmpty())
          msg = ctxt.getLoggerName() + ": " + msg;
        // DEBUG and INFORMATION both go to info; any level other than the four named here goes to
        // fatal.
        if (level == SeverityLevel.DEBUG)
          ZimbraLog.sync.info(msg);
        else if (level == SeverityLevel.INFORMATION)
          ZimbraLog.sync.info(msg);
        else if (level == SeverityLevel.WARNING)
          ZimbraLog.sync.warn(msg);
        else if (level == SeverityLevel.ERROR)
          ZimbraLog.sync.error(msg);
        else
          ZimbraLog.sync.fatal(msg);
      }
    return false;
  }

  @Override
  public void flush()
  {

  }

}
