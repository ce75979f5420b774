/*
 * Builds a content accessor for a metadata state only when the state's metadata string is
 * non-empty, returning it wrapped in an Optional.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.ContentAccessor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.mobile.v2.as.commands.Optional;

public class LegacyBackupStoreContentAccessorFactory
    implements ContentAccessorFactory
{

  private final Directory mBackupDirectory;

  public LegacyBackupStoreContentAccessorFactory(Directory backupDirectory)
  {
    mBackupDirectory = backupDirectory;
  }

  public Optional<ContentAccessor> get(final MetadataState state)
  {
    try {
      final boolean hasValue = !state.getContainer().getString("metadata")
                                    .isEmpty();
      if (hasValue) {
        return new Optional<ContentAccessor>(
            new LegacyBackupStoreContentAccessor(mBackupDirectory, state)
        );
      } else {
        return new Optional<ContentAccessor>();
      }
    } catch (Throwable e) {
      return new Optional<ContentAccessor>();
    }
  }

}
