/*
 * Supplies the deleted-state-checking extractor for both account and item entries, so every
 * extractor built here reports .del files whose latest state is not deleted.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.CachedMap;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.lib.vfs.File;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public class LegacyBackupStoreMetadataExtractorCheckDeletedStateFactory
implements LegacyBackupStoreMetadataExtractorFactory
{

  @Override
  public LegacyBackupStoreMetadataExtractor<ZimbraId> buildAccountMetadataExtractor(
      final ZimbraId entryId,
      final CachedMap<ZimbraId,
      Metadata> cachedMetadata,
      final File file,
      final File file_stat,
      final DateSelector dateSelector,
      final LimitedMetadataReader limitedMetadataReader
  )
  {
    // Account extractors receive the stat file, so they also load the sequence and the failed item
    // ids.
    return new LegacyBackupStoreMetadataExtractorCheckDeletedState<ZimbraId>(
        entryId, cachedMetadata, file, file_stat, dateSelector, limitedMetadataReader
    );
  }

  @Override
  public LegacyBackupStoreMetadataExtractor<ZimbraItemId> buildItemMetadataExtractor(
      final ZimbraItemId entryId,
      final CachedMap<ZimbraItemId, Metadata> cachedMetadata,
      final File file,
      final DateSelector dateSelector,
      final LimitedMetadataReader limitedMetadataReader
  )
  {
    // Item extractors get no stat file, so only the entry's metadata file is read.
    return new LegacyBackupStoreMetadataExtractorCheckDeletedState<ZimbraItemId>(
        entryId, cachedMetadata, file, dateSelector, limitedMetadataReader
    );
  }

}
