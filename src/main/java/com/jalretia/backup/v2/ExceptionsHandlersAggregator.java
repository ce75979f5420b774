/*
 * Exception handler that offers each exception to its handlers in order and uses the answer of the
 * first one that returns without throwing.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.log.ZELog;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Utils;

public class ExceptionsHandlersAggregator implements BackupStoreExceptionHandler
{

  private final List< BackupStoreExceptionHandler > mExceptionHandlers;

  public ExceptionsHandlersAggregator( BackupStoreExceptionHandler... exceptionHandlers )
  {
    mExceptionHandlers = Arrays.asList( exceptionHandlers );
  }

  @Override
  public boolean handleException( Throwable exception,
                                  Set< Throwable > exceptionList )
  {
    // When there are no handlers, or every handler throws, the exception is logged as a warning
    // and true is returned.
    boolean wasException = true;

    Iterator< BackupStoreExceptionHandler > iterator = mExceptionHandlers.iterator();
    boolean handlerFound = false;
    while( iterator.hasNext() && !handlerFound) {
      try {
        BackupStoreExceptionHandler handler = iterator.next();
        // A handler that throws is skipped and the next one is tried.
        wasException = handler.handleException( exception, exceptionList );
        handlerFound = true;
      }
      catch(Throwable ignore)
      {
      }
    }
    if(!handlerFound) {
      ZELog.backup.warn( Utils.exceptionToString( exception ) );
    }
    return wasException;
  }
}
