// Stand-in for the host mail server's API (org.openzal.zal): gives the host's redolog manager (the redolog is always on).
package org.openzal.zal.redolog;

import org.jetbrains.annotations.NotNull;

public class RedoLogProvider
{
  public RedoLogProvider()
  {
  }

  @NotNull
  public RedoLogManager getRedoLogManager()
  {
    return RedoLogManager.getInstance();
  }
}
