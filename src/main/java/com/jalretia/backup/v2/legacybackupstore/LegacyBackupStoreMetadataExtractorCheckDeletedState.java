/*
 * Adds a coherency check to the legacy metadata extraction: after the normal load, the entry's
 * file name is compared with its most recent state. A file whose name ends in .del while that
 * state is not marked deleted is reported to the exception receiver as a coherency error, and the
 * metadata is still returned unchanged.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.CachedMap;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.lib.Error.CoherencyCheckFileEndsWithDelButIsNotDeleted;
import com.jalretia.lib.Error.UnableToFindStateInDateError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.op.backup.MetadataHasNoStatesException;
import com.jalretia.utils.ExceptionReceiver;

import java.util.concurrent.ExecutionException;

public class LegacyBackupStoreMetadataExtractorCheckDeletedState<T> extends LegacyBackupStoreMetadataExtractor<T>
{

  public LegacyBackupStoreMetadataExtractorCheckDeletedState(
      T entryId, CachedMap<T, Metadata> cachedMetadata, File file,
      DateSelector dateSelector, LimitedMetadataReader limitedMetadataReader
  )
  {
    // Delegates with a null stat file, so no sequence or failed items are loaded.
    this(entryId, cachedMetadata, file, null, dateSelector, limitedMetadataReader);
  }

  public LegacyBackupStoreMetadataExtractorCheckDeletedState(
      T entryId, CachedMap<T, Metadata> cachedMetadata, File file,
      File file_stat, DateSelector dateSelector, LimitedMetadataReader limitedMetadataReader
  )
  {
    super(entryId, cachedMetadata, file, file_stat, dateSelector, limitedMetadataReader);
  }

  @Override
  public Metadata getMetadata(final ExceptionReceiver exceptionReceiver)
      throws InterruptedException, ExecutionException, JSONException,
             MetadataHasNoStatesException, UnableToFindStateInDateError,
      VfsError
  {
    Metadata metadata = super.getMetadata(exceptionReceiver);
    final MostRecentDateSelector dateSelector = new MostRecentDateSelector();
    // The most recent state is picked from the metadata already narrowed by the configured date
    // selector, not from the whole file history; metadata without any state skips the check.
    if (metadata.hasStateOn(dateSelector)) {
      final MetadataState state = metadata.get(dateSelector).get(0);
      if (mFile.getName().endsWith(".del") && !state.isDeleted()) {
        exceptionReceiver.receiveException(
              new CoherencyCheckFileEndsWithDelButIsNotDeleted(mEntryId.toString()));
      }
    }
    return metadata;
  }

}
