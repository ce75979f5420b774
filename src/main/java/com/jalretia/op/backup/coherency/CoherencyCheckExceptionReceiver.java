/*
 * Collects the exceptions raised during a coherency check and routes each one through a fixed
 * chain of handlers held by an ExceptionsHandlersAggregator: corrupted files, operation-blocking
 * errors, trivial I/O errors, missing items, the coherency handler defined here, and JSON errors.
 * Handlers put what should be reported into one insertion-ordered set, which backs the error list,
 * the has-exceptions test and the last-exception check. Duplicated-state reports are only summed,
 * never listed. The moved-file count, written size and new digests are read from the
 * corrupted-files handler passed in.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.AbstractBackupStoreExceptionReceiver;
import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.ExceptionsHandlersAggregator;
import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.lib.Error.CoherencyCheckException;
import com.jalretia.lib.Error.EmptyBackupAccount;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.TooManyErrors;
import com.jalretia.lib.Error.UnableToCheckCaseSensitiveError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.backup.JSONExceptionHandler;
import com.jalretia.op.backup.MaxTrivialIOHandlerExceptionHandler;
import com.jalretia.op.backup.MetadataHasNoStatesException;
import com.jalretia.op.backup.OperationBlockingErrorHandler;
import com.jalretia.op.backup.ZimbraItemNotFoundExceptionHandler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Utils;

public class CoherencyCheckExceptionReceiver extends AbstractBackupStoreExceptionReceiver
{
  private final ExceptionsHandlersAggregator                   mExceptionReceiverAggregator;
  private final Set<Throwable>                                 mExceptionList;
  private final ZimbraItemNotFoundExceptionHandler             mZimbraItemNotFoundExceptionHandler;
  private final CorruptedBackupFilesHandler                    mCorruptedBackupFilesHandler;
  private final int                                            mMaxException;
  /**
   * Counts every exception received, including ones the handlers drop; compared against
   * mMaxException.
   */
  private       int                                            mExceptionCounter;
  /**
   * Sum of the duplicate counts carried by CoherencyCheckFoundDuplicatedStates reports; those
   * reports never enter the exception list.
   */
  private       int                                            mTotalDuplicatedStates;

  public CoherencyCheckExceptionReceiver( CorruptedBackupFilesHandler corruptedBackupFilesHandler, JSONExceptionHandler jsonExceptionHandler, MailboxManager mailboxManager )
  {
    // Defaults: a fresh ScanStatistics and a limit of 10000 received exceptions before
    // TooManyErrors.
    this( corruptedBackupFilesHandler, jsonExceptionHandler, mailboxManager, new ScanStatistics(), 10000 );
  }

  public CoherencyCheckExceptionReceiver( CorruptedBackupFilesHandler corruptedBackupFilesHandler, JSONExceptionHandler jsonExceptionHandler, MailboxManager mailboxManager, ScanStatistics scanStatistics, int maxException )
  {
    mExceptionCounter = 0;
    mTotalDuplicatedStates = 0;
    mCorruptedBackupFilesHandler = corruptedBackupFilesHandler;
    mMaxException = maxException;
    OperationBlockingErrorHandler operationBlockingErrorHandler = new OperationBlockingErrorHandler();
    MaxTrivialIOHandlerExceptionHandler maxTrivialIOHandlerExceptionHandler = new MaxTrivialIOHandlerExceptionHandler( 100, scanStatistics );
    mZimbraItemNotFoundExceptionHandler = new ZimbraItemNotFoundExceptionHandler( mailboxManager, scanStatistics );
    BackupStoreExceptionHandler coherencyCheckExceptionsHandler = new BackupStoreExceptionHandler()
    {
      @Override
      public boolean handleException( Throwable exception, Set<Throwable> exceptionList ) throws Throwable
      {
        // Rethrowing the exception and catching it by type dispatches on its class, and the first
        // matching catch wins, so CoherencyCheckFoundDuplicatedStates must stay above its parent
        // CoherencyCheckException. Types not listed propagate out through the throws clause; every
        // listed case returns true.
        try
        {
          throw exception;
        }
        catch( MetadataHasNoStatesException e )
        {
          // Metadata without states is accepted silently: it is neither logged nor listed.
          return true;
        }
        catch( CoherencyCheckServerConfigurationsException e )
        {
          ZELog.backup.warn( Utils.exceptionToString( e ) );
          exceptionList.add( e );
        }
        catch( CoherencyCheckFoundDuplicatedStates e )
        {
          // Only the total is kept: reports of 2 and 3 duplicates give 5.
          mTotalDuplicatedStates += e.getDuplicates();
          ZELog.backup.debug( Utils.exceptionToString( e ) );
        }
        catch( CoherencyCheckException e )
        {
          ZELog.backup.warn( Utils.exceptionToString( e ) );
          exceptionList.add( e );
        }
        catch( EmptyBackupAccount e )
        {
          ZELog.backup.warn( Utils.exceptionToString( e ) );
          exceptionList.add( e );
        }
        return true;
      }
    };

    mExceptionReceiverAggregator = new ExceptionsHandlersAggregator(
            mCorruptedBackupFilesHandler,
            operationBlockingErrorHandler,
            maxTrivialIOHandlerExceptionHandler,
            mZimbraItemNotFoundExceptionHandler,
            coherencyCheckExceptionsHandler,
            jsonExceptionHandler
            );
    mExceptionList = new LinkedHashSet<Throwable>();
  }

  @Override
  protected boolean _receiveException( Throwable exception )
  {
    mExceptionCounter++;
    // The counter goes up before dispatch, so it counts every exception whatever the handlers
    // decide.
    return mExceptionReceiverAggregator.handleException( exception, mExceptionList );
  }

  @Override
  protected List<Throwable> _getExceptionList()
  {
    // Because mExceptionList is a set, missing-item exceptions merged by an earlier call are not
    // added again when they compare equal; callers get a copy in insertion order.
    mExceptionList.addAll( mZimbraItemNotFoundExceptionHandler.getExceptions() );
    return new ArrayList<Throwable>(mExceptionList);
  }

  protected int getTotalDuplicatedStates()
  {
    return mTotalDuplicatedStates;
  }

  @Override
  protected void _getLastException() throws OperationBlockingError
  {
    // The limit is checked first: at 10000 received exceptions (the default), TooManyErrors is
    // thrown whatever the list holds.
    if( mExceptionCounter >= mMaxException )
    {
      throw new TooManyErrors( mExceptionCounter );
    }
    if( mExceptionList.size() > 0 )
    {
      Throwable[] exceptiosArray = mExceptionList.toArray( new Throwable[mExceptionList.size()] );
      // Takes the most recently inserted element, since LinkedHashSet keeps insertion order.
      Throwable lastException = exceptiosArray[mExceptionList.size() - 1];
      try
      {
        // UnableToCheckCaseSensitiveError is caught first and ignored, so it is not rethrown even
        // if it is also an OperationBlockingError; any other OperationBlockingError is rethrown,
        // and everything else is ignored.
        throw lastException;
      }
      catch( UnableToCheckCaseSensitiveError e )
      {
      }
      catch( OperationBlockingError exception )
      {
        throw exception;
      }
      catch( Throwable throwable )
      {
      }
    }
  }

  @Override
  protected boolean _hasExceptions()
  {
    // True only when something was listed; dropped reports such as stateless metadata or
    // duplicated states don't count, and neither do missing-item exceptions not yet merged by
    // _getExceptionList.
    return !mExceptionList.isEmpty();
  }

  public int getMovedFilesCount()
  {
    return mCorruptedBackupFilesHandler.getCountHandledFiles();
  }

  public long getWrittenSize()
  {
    return mCorruptedBackupFilesHandler.getWrittenSize();
  }

  public Set<String> getNewDigests()
  {
    return mCorruptedBackupFilesHandler.getNewDigests();
  }
}
