/*
 * Repairs missing content references in a backup item's states without deleting any state. Each
 * state whose digest is absent or not stored is either fetched again from Zimbra, when it is the
 * last non-deleted state, or has its digest stripped. Digests fetched during the latest call are
 * kept for getNewDigests.
 */
package com.jalretia.op.backup.coherency;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.ContentAccessor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.legacybackupstore.FetchZimbraContentVisitor;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.modules.backup.v2.DirectContentAccessor;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class BackupItemContentFixImpl implements BackupItemContentFix
{
  private final BackupStoreReadOnlyAccessor mZimbraAccessor;
  private final FetchZimbraContentVisitor   mFetchZimbraContentVisitor;
  private final EmptyExceptionReceiver      mLogExceptionReceiver;
  private final MostRecentDateSelector      mMostRecentDateSelector;
  /**
   * Replaced by a new set on every resolve call, so it reflects only the latest item.
   */
  private Set<String>                       mDigests;


  @Inject
  public BackupItemContentFixImpl(
    @Assisted BackupStoreReadOnlyAccessor zimbraAccessor,
    @Assisted FetchZimbraContentVisitor fetchZimbraContentVisitor,
    EmptyExceptionReceiver logExceptionReceiver,
    MostRecentDateSelector mostRecentDateSelector)
  {
    mZimbraAccessor = zimbraAccessor;
    mFetchZimbraContentVisitor = fetchZimbraContentVisitor;
    mLogExceptionReceiver = logExceptionReceiver;
    mMostRecentDateSelector = mostRecentDateSelector;
    mDigests = Collections.<String>emptySet();
  }

  @Override
  public boolean resolveContentIssuesInMetadata(
    final BackupItem entry,
    ContentAccessorFactory contentAccessorFactory)
  {
    mDigests = new HashSet<String>();
    boolean fixed = false;
    Metadata metadata = entry.getMetadata();
    List<MetadataState> states = metadata.getStates();
    ListIterator<MetadataState> iterator = states.listIterator();
    while (iterator.hasNext())
    {
      MetadataState state = iterator.next();
      Optional<ContentAccessor> optContentAccessor = contentAccessorFactory.get(state);
      if (optContentAccessor.hasValue())
      {
        ContentAccessor contentAccessor = optContentAccessor.getValue();
        // States whose digest is present in storage are left alone.
        if (contentAccessor.hasDigest() && DirectContentAccessor.isDigestAvailable(contentAccessor))
        {
          continue;
        }
      }

      // Earlier or deleted states cannot be fetched again and go straight to digest removal.
      if (iterator.hasNext() || state.isDeleted())
      {
        // Only the last, non-deleted state can be fetched again from Zimbra
      }
      else
      {
        // This visit fills the shared visitor, so its digest must be read before another visit
        // reuses it.
        mZimbraAccessor.visitItemById(mFetchZimbraContentVisitor, mLogExceptionReceiver, mMostRecentDateSelector, entry.getId());
        if (mFetchZimbraContentVisitor.hasDigest())
        {
          ZELog.backup.warn("Fixing state " + iterator.nextIndex() + " adding digest in " + entry.getId().toString());
          String digest = mFetchZimbraContentVisitor.getDigest();
          mDigests.add(digest);
          // The state returned by replaceDigest is written back, so the list holds the updated
          // state.
          iterator.set(state.replaceDigest(digest));
          fixed = true;
          continue;
        }

      }

      ZELog.backup.warn("Fixing state " + iterator.nextIndex() + " removing missing digest in " + entry.getId().toString());
      // Unlike the email fix, which may drop states, this keeps the state and stores the one
      // returned by removeDigest, so the number of states does not change.
      iterator.set(state.removeDigest());
      fixed = true;
    }

    return fixed;
  }

  @Override
  public Set<String> getNewDigests()
  {
    return mDigests;
  }
}
