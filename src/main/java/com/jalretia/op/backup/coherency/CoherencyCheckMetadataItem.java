/*
 * Checks an item's metadata states. check stores the content accessor factory and then runs the
 * base state walk. For each state, checkState opens the content behind the state's digest, once
 * per distinct digest per instance, and reports content that cannot be opened. It also reports a
 * missing type and, for non-tag items whose encoded metadata has a fid, checks that the parent
 * folder is consistent. Each problem goes to the receiver, and the walk continues.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.ContentAccessor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupMetadataPathProvider;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.BackupItemContentNotAvailableException;
import com.jalretia.lib.Error.ParentNotFoundInBackupException;
import com.jalretia.lib.Error.TypeNotFoundInMetadataException;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.op.backup.MetadataHasNoStatesException;
import com.jalretia.utils.DateUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Utils;
import org.openzal.zal.ZimbraItemId;
import org.openzal.zal.lib.Clock;

public class CoherencyCheckMetadataItem extends CoherencyCheckMetadata
{
  private final Clock                         mClock;
  /**
   * Digests already opened by this instance; it is never cleared, even by resetCache.
   */
  private final Set<String>                    mDigestList;
  private final LegacyBackupMetadataPathProvider mLegacyBackupMetadataPathProvider;
  /**
   * Given an EmptyExceptionReceiver rather than mExceptionReceiver;
   * ParentNotFoundInBackupException thrown by checkParent is reported at the call site.
   */
  private final CheckParentFolderConsistency mCheckParentFolderConsistency;
  /**
   * Set by check; checkState relies on it, so check must run before any state is checked.
   */
  private ContentAccessorFactory mContentAccessorFactory = null;

  public CoherencyCheckMetadataItem(
      CoherencyCheckExceptionReceiver exceptionReceiver,
      BackupStoreAccessor backupStoreAccessor,
      LegacyBackupMetadataPathProvider legacyBackupMetadataPathProvider,
      Clock clock
  )
  {
    super(exceptionReceiver);
    mLegacyBackupMetadataPathProvider = legacyBackupMetadataPathProvider;
    mDigestList = new HashSet<String>();
    mClock = clock;
    mCheckParentFolderConsistency = new CheckParentFolderConsistency(backupStoreAccessor, this, new EmptyExceptionReceiver());
  }

  public void checkMetadata(BackupItem entry, ContentAccessorFactory contentAccessorFactory, boolean accountDeleted) throws MetadataHasNoStatesException, VfsError
  {
    check(entry, contentAccessorFactory, accountDeleted);
  }

  public void check(BackupItem entry, @NotNull ContentAccessorFactory contentAccessorFactory, boolean accountDeleted) throws MetadataHasNoStatesException, VfsError
  {
    // Must be set before super.check, because the base walk calls the overridden checkState.
    mContentAccessorFactory = contentAccessorFactory;

    List<MetadataState> states = new ArrayList<MetadataState>(entry.getMetadata().getStates());

    super.check("item", entry.getId().toString(), states);
  }

  @Override
  protected Map<String, Object> checkState(MetadataState state, String type, String id) throws VfsError
  {
    assert(mContentAccessorFactory != null);
    Optional<ContentAccessor> optContentAccessor = mContentAccessorFactory.get(state);
    if(optContentAccessor.hasValue())
    {
      ContentAccessor contentAccessor = optContentAccessor.getValue();
      if(contentAccessor.hasDigest())
      {
        String digest = "";
        InputStream inputStream = null;
        try
        {
          digest = contentAccessor.getDigest();
          // The digest is recorded before opening, so a second state with the same digest opens
          // nothing, and content that fails to open is reported only once.
          if(!mDigestList.contains(digest))
          {
            mDigestList.add(digest);
            // Opening the stream is the whole availability test; the content is not read, and the
            // finally block closes it.
            inputStream = contentAccessor.getDigestContent();
          }
        } catch(Throwable t)
        {
          long startDate = state.getStart();
          String date = DateUtils.createDateFormat().format(startDate);
          // age of the state in days
          long age = (mClock.now() - startDate) / 86400000;
          mExceptionReceiver.receiveException(new BackupItemContentNotAvailableException(id, mLegacyBackupMetadataPathProvider.getPath(ZimbraItemId.fromString(id)), digest, date, age));
        } finally
        {
          if(inputStream != null)
          {
            IOUtils.closeQuietly(inputStream);
          }
        }
      }
    }
    if(!state.getContainer().has("type"))
    {
      mExceptionReceiver.receiveException(new TypeNotFoundInMetadataException(id));

      // A state without a type still goes through the base ordering and duplicate checks but skips
      // the parent check.
      return super.checkState(state, type, id);
    }

    Map<String, Object> map = super.checkState(state, type, id);
    Container container = state.getContainer();
    // Tags and states without encoded metadata skip the parent check.
    if(!container.getString("type").equals("tag") && container.has("metadata"))
    {
      Map<String, Object> metadata = Utils.decode(state.getContainer().getString("metadata"));
      if(metadata.containsKey("fid"))
      {
        ZimbraItemId itemId = ZimbraItemId.fromString(id);
        // fid is decoded as a Long and narrowed to int to build the parent id in the same account.
        ZimbraItemId parentId = new ZimbraItemId(itemId.getAccountId(), ((Long) metadata.get("fid")).intValue());
        // A fid of -1 skips the parent check.
        if(parentId.getItemId() != -1)
        {
          try
          {
            // Only ParentNotFoundInBackupException is caught here; any other exception ends the
            // state walk.
            mCheckParentFolderConsistency.checkParent(itemId, parentId);
          } catch(ParentNotFoundInBackupException e)
          {
            mExceptionReceiver.receiveException(e);
          }
        }
      }
    }
    return map;
  }

  public Set<String> getDigestList()
  {
    return mDigestList;
  }

  public void resetCache()
  {
    // Clears only the parent-folder cache; the digest set is kept.
    mCheckParentFolderConsistency.resetCache();
  }
}
