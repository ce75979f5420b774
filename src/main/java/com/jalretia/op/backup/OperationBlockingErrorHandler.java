/*
 * Logs any OperationBlockingError, records it in the set and returns false; every other throwable
 * is rethrown to the caller.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.log.ZELog;

import java.util.Set;

import org.openzal.zal.Utils;

public class OperationBlockingErrorHandler implements BackupStoreExceptionHandler
{

  @Override
  public boolean handleException( Throwable throwable, Set<Throwable> throwables ) throws Throwable
  {
    try
    {
      throw throwable;
    }
    catch( OperationBlockingError ex )
    {
      ZELog.backup.err( Utils.exceptionToString( throwable ) );
      throwables.add(ex);
      return false;
    }
  }
}
