/*
 * Configures a file log writer for the powerstore module at a given path, with priority 110,
 * hidden from the user, and a fixed name and description.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.log.writers.ZEFileLogWriter;

@SuppressWarnings("unused")
public class ZEPowerstoreLogWriter extends ZEFileLogWriter
{
  public ZEPowerstoreLogWriter(String logPath)
  {
    super(logPath);
  }

  @Override
  public int getPriority()
  {
    return 110;
  }

  @Override
  public boolean isUserVisible()
  {
    return false;
  }

  @Override
  public String getName()
  {
    return "PowerstoreLogger";
  }

  @Override
  public String getDescription()
  {
    return "Logging powerstore module";
  }
}
