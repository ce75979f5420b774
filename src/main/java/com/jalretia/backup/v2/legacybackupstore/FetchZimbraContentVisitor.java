/*
 * Copies a backup item's content into the store and remembers its digest. Each visit walks every
 * metadata state and writes the content of each state that has one through the store accessor. It
 * keeps the digest of the last such state, and hasDigest tells whether any state had content.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupItemVisitor;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.ContentAccessor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.mobile.v2.as.commands.Optional;

public class FetchZimbraContentVisitor extends BackupItemVisitor
{

  private final BackupStoreAccessor mBackupStoreAccessor;
  private String               mDigest;

  @Inject
  public FetchZimbraContentVisitor(
    @Assisted BackupStoreAccessor backupStoreAccessor)
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mDigest = null;
  }

  @Override
  protected void _visit(BackupItem entry, ContentAccessorFactory factory, ReadInfo readInfo)
    throws Exception
  {
    // Cleared first so that an item with no content reports no digest, rather than a previous
    // item's digest.
    mDigest = null;
    final Metadata metadata = entry.getMetadata();
    for (MetadataState metadataState : metadata.getStates())
    {
      final Optional<ContentAccessor> result = factory.get( metadataState );
      if( result.hasValue() )
      {
        final ContentAccessor contentAccessor = result.getValue();
        mBackupStoreAccessor.writeDigest( contentAccessor );
        // Later states overwrite earlier ones, so the last state with content wins.
        mDigest = contentAccessor.getDigest();
      }
    }
  }

  public String getDigest()
  {
    return mDigest;
  }
  public boolean hasDigest()
  {
    return mDigest != null;
  }
}
