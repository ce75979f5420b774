/*
 * Wraps one per-account log writer, built from the account's name, log path, level and info
 * extractor, and registers it with the mobile log when addLogger is called.
 */
package com.jalretia.mobile.utils;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.writers.ZELogWriterAccount;
import com.jalretia.lib.log.writers.ZEMobileLogInfoExtractor;

import org.openzal.zal.Account;

/**
 * A log of the mobile module for one account's requests, written to its own file at its own
 * level. It lasts until it is removed (doRemoveLogger) or the server restarts.
 */
public class AccountLogger
{
  private final ZELogWriterAccount mLogWriter;

  public AccountLogger(
    ConfigAccessor configAccessor,
    Account account,
    String logPath,
    SeverityLevel level,
    ZEMobileLogInfoExtractor infoExtractor
  )
  {
    mLogWriter = new ZELogWriterAccount(account.getName(), logPath, level, infoExtractor);
  }

  /**
   * Until this is called, the writer receives nothing from ZELog.mobile.
   */
  public void addLogger()
  {
    ZELog.mobile.addLogWriter(mLogWriter);
  }

  /**
   * The id and level come straight from the writer.
   */
  public int getId()
  {
    return mLogWriter.getId();
  }

  public SeverityLevel getLevel()
  {
    return mLogWriter.getLevel();
  }
}
