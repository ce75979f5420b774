/*
 * Sends the powerstore log to its own file under the home path while the service runs. The writer
 * is built and set to debug level when the service is constructed. Start adds it to the powerstore
 * logger, and stop removes it by id.
 */
package com.jalretia.powerstore.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.powerstore.ZEPowerstoreLogWriter;

@Singleton
public class PowerstoreLogService implements Service
{
  private static final String POWERSTORE_LOG_PATH = "log/powerstore.log";

  /**
   * The path is the home path with the log path appended directly, with no separator added between
   * them.
   */
  private final ZEPowerstoreLogWriter mPowerstoreLogWriter = new ZEPowerstoreLogWriter(ZEConfig.getHomePath() + POWERSTORE_LOG_PATH);

  @Inject
  public PowerstoreLogService()
  {
    // The level is set once here, so start/stop cycles keep the same writer and level.
    mPowerstoreLogWriter.setLevel(SeverityLevel.DEBUG);
  }

  @Override
  public void start() throws ServiceStartException
  {
    ZELog.powerstore.addLogWriter(mPowerstoreLogWriter);
  }

  @Override
  public void stop()
  {
    // The writer is removed by id; the same instance is added again on the next start.
    ZELog.powerstore.removeLogWriter(mPowerstoreLogWriter.getId(), false);
  }
}
