// Stand-in for the host mail server's API (org.openzal.zal): where the host's redolog lives.
package org.openzal.zal.redolog;

import org.jetbrains.annotations.NotNull;

import java.io.File;

public class RedoConfig
{
  /**
   * This path is fixed in the stub; Zimbra reads the redolog path from the server's configuration.
   */
  public static final String REDOLOG_PATH = "/opt/zimbra/redolog/redo.log";
  /**
   * The live file is rolled over (checkpoint, then archived) once it is this long.
   */
  public static final long MAX_LOG_SIZE = 100L * 1024 * 1024;

  public RedoConfig()
  {
  }

  /**
   * The live redolog file.
   */
  @NotNull
  public String redoLogPath()
  {
    return REDOLOG_PATH;
  }

  /**
   * Rolled-over files are kept here as redo-&lt;sequence&gt;.log.
   */
  @NotNull
  public String archivePath()
  {
    return new File(redoLogPath()).getParent() + File.separator + "archive";
  }

  public long maxLogSize()
  {
    return MAX_LOG_SIZE;
  }
}
