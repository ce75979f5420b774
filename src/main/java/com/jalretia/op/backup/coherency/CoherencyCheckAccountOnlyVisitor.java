/*
 * Re-checks a single account's metadata. On failure it records the error and asks the store to
 * visit the same account again with this same visitor, up to a bounded number of visits.
 * CoherencyCheckAccountVisitor resets the counter and starts this visitor when its own metadata
 * check fails and fixing is enabled.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.AllDatesSelector;
import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.List;

public class CoherencyCheckAccountOnlyVisitor
    extends BackupAccountVisitor
{
  private final BackupStoreReadOnlyAccessor    mDestinationAccessor;
  private final CoherencyCheckExceptionReceiver mExceptionReceiver;
  private final CoherencyCheckMetadataAccount   mCheckMetadata;
  private final DateSelector                   mAllDatesSelector;
  /**
   * With mStep starting at 0, visits 1 to 10 run the check, and the 11th only logs a warning,
   * which ends the recursion.
   */
  private static final int MAX_VISITS = 10;
  private int mStep = 0;

  public CoherencyCheckAccountOnlyVisitor(
      BackupStoreReadOnlyAccessor destinationAccessor,
      CoherencyCheckExceptionReceiver exceptionReceiver,
      CoherencyCheckMetadataAccount checkMetadata
  )
  {
    mDestinationAccessor = destinationAccessor;
    mExceptionReceiver = exceptionReceiver;
    mCheckMetadata = checkMetadata;
    mAllDatesSelector = new AllDatesSelector();
  }

  @Override
  protected void _visit(
      BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo
  )
      throws Exception
  {
    mStep++;
    if(mStep > MAX_VISITS)
    {
      ZELog.backup.warn("Cannot fix backup account " + entry.getId().toString());
      return;
    }

    try
    {
      mCheckMetadata.checkMetadata(entry);
    }
    catch(Throwable e)
    {
      mExceptionReceiver.receiveException(e);
      // Each failed check records one exception before the retry, so an account that keeps failing
      // records up to 10.
      mDestinationAccessor.visitAccountById(
          this,
          mExceptionReceiver,
          mAllDatesSelector,
          entry.getId()
      );
    }
  }

  /**
   * Returns copies, so callers can change the list without touching the checker's data.
   */
  public List<String> getCosList()
  {
    return new ArrayList<String>(mCheckMetadata.getCosList());
  }

  public List<String> getDomainList()
  {
    return new ArrayList<String>(mCheckMetadata.getDomainList());
  }

  /**
   * Must be called before each new account, otherwise the count carries over and later accounts
   * get fewer retries; returns this so it can be passed straight to visitAccountById.
   */
  public BackupAccountVisitor resetStep() {
    mStep = 0;
    return this;
  }
}
