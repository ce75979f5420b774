/*
 * Turns each visited account into metadata and forwards it to a metadata visitor unless the filter
 * rejects it. For every account, an extractor from the factory builds the metadata and the filter
 * is consulted. Accounts that pass go to the visitor together with a stub content accessor factory
 * and the shared read info. A failure goes to the exception receiver, and its reply decides
 * whether later accounts are still processed.
 */
package com.jalretia.backup.v2.zimbrastore;

import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataVisitor;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.backup.v2.StubContentAccessorFactory;
import com.jalretia.utils.ExceptionReceiver;

import org.openzal.zal.Account;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.lib.Filter;

public class AllAccountsMetadataVisitor implements SimpleVisitor<Account>
{
  private final MetadataVisitor                       mVisitor;
  private final ExceptionReceiver                     mExceptionReceiver;
  private final ZimbraMetadataExtractorFactory        mZimbraMetadataExtractorFactory;
  private final ReadInfo                              mReadInfo;
  private final Filter<Metadata>                      mMetadataFilter;
  /**
   * Starts true and is changed only by the exception receiver's reply; once false, every later
   * call to visit does nothing.
   */
  private       boolean                               mContinue_visit;
  private final StubContentAccessorFactory            mContentAccessorFactory;

  public AllAccountsMetadataVisitor(
    MetadataVisitor visitor,
    ExceptionReceiver exceptionReceiver,
    ZimbraMetadataExtractorFactory zimbraMetadataExtractorFactory,
    ReadInfo readInfo,
    Filter<Metadata> metadataFilter
  )
  {
    mVisitor = visitor;
    mExceptionReceiver = exceptionReceiver;
    mZimbraMetadataExtractorFactory = zimbraMetadataExtractorFactory;
    mReadInfo = readInfo;
    mMetadataFilter = metadataFilter;
    mContinue_visit = true;
    // One stub factory is created here and passed to the visitor for every account.
    mContentAccessorFactory = new StubContentAccessorFactory();
  }

  @Override
  public void visit(Account entry)
  {
    if (mContinue_visit)
    {
      try
      {
        Metadata metadata = mZimbraMetadataExtractorFactory.makeMetadataExtractor(entry)
                                                           .getMetadata(mExceptionReceiver);
        if (!mMetadataFilter.filterOut(metadata))
        {
          mVisitor.visit(metadata, mContentAccessorFactory, mReadInfo);
        }
      }
      catch (Exception e)
      {
        // Catches exceptions from extraction, filtering and the downstream visitor alike; e.g. if
        // the receiver returns false for the third account, the fourth and later accounts are
        // skipped without any error.
        mContinue_visit = mExceptionReceiver.receiveException(e);
      }
    }
  }
}
