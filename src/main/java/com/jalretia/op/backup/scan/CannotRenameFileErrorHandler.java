/*
 * Exception handler that absorbs only IOExceptions whose message begins with "Cannot rename ",
 * logging each as a backup warning.
 */
package com.jalretia.op.backup.scan;

import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.lib.log.ZELog;

import java.io.IOException;
import java.util.Set;

import org.openzal.zal.Utils;

public class CannotRenameFileErrorHandler implements BackupStoreExceptionHandler
{
  @Override
  public boolean handleException(Throwable throwable, Set<Throwable> exceptions) throws Throwable
  {
    try
    {
      // Rethrowing dispatches on type. A non-IOException leaves here unchanged, and an IOException
      // without the prefix, or with a null message, is thrown again. For example, "Cannot rename a
      // to b" is logged and returns true, while "Cannot write a" is rethrown.
      throw throwable;
    } catch(IOException e)
    {
      if (e.getMessage() != null && e.getMessage().startsWith("Cannot rename "))
      {
        ZELog.backup.warn(Utils.exceptionToString(e));
        return true;
      } else
      {
        throw e;
      }
    }
  }
}
