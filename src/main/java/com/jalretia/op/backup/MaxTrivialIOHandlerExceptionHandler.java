/*
 * Tolerates TrivialIOError up to a threshold. Each one is logged, kept in the set and counted in
 * the shared scan statistics, and the handler returns true while the count stays within the limit.
 * Other throwables are rethrown.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.lib.Error.TooManyIOErrorsError;
import com.jalretia.lib.Error.TrivialIOError;
import com.jalretia.lib.log.ZELog;

import java.util.Set;

import org.openzal.zal.Utils;

public class MaxTrivialIOHandlerExceptionHandler implements BackupStoreExceptionHandler
{
  private int mMaxTrivialIoAllowed;
  private final ScanStatistics mExportStatistics;

  public MaxTrivialIOHandlerExceptionHandler( int maxTrivialIoAllowed, ScanStatistics exportStatistics )
  {
    mMaxTrivialIoAllowed = maxTrivialIoAllowed;
    mExportStatistics = exportStatistics;
  }

  @Override
  public boolean handleException( Throwable throwable, Set<Throwable> throwables ) throws Throwable
  {
    try
    {
      throw throwable;
    }
    catch( TrivialIOError ex ){
      ZELog.backup.warn(Utils.exceptionToString(ex));
      throwables.add(ex);
      mExportStatistics.incrementIOErrors();
      // The check is strictly greater than, so with a limit of 3 the third error still returns
      // true, and the fourth adds TooManyIOErrorsError and returns false.
      if( mExportStatistics.getCountIOErrors() > mMaxTrivialIoAllowed )
      {
        throwables.add(new TooManyIOErrorsError(mMaxTrivialIoAllowed, ex.getMessage()));
        return false;
      }
      return true;
    }
  }

  /**
   * Changes the limit for later errors; errors already counted stay in the statistics.
   */
  public void setReadErrorThreshold( Integer readErrorThreshold )
  {
    mMaxTrivialIoAllowed = readErrorThreshold;
  }
}
