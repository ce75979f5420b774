/*
 * Default factory that only forwards its arguments to the LegacyBackupStoreMetadataExtractor
 * constructors, with no caching or validation of its own. The account and item methods differ only
 * in which constructor they reach, selected by argument count.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.CachedMap;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.lib.vfs.File;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public class LegacyBackupStoreMetadataExtractorFactoryImpl implements
                                                           LegacyBackupStoreMetadataExtractorFactory
{
  @Override
  public LegacyBackupStoreMetadataExtractor<ZimbraId> buildAccountMetadataExtractor(
    ZimbraId id,
    CachedMap<ZimbraId, Metadata> zimbraIdMetadataCachedMap,
    File accountFolder,
    File statFile,
    DateSelector dateSelector,
    LimitedMetadataReader limitedMetadataReader
  )
  {
    // Uses the six-argument constructor, which receives the account folder and the stat file as
    // two separate files.
    return new LegacyBackupStoreMetadataExtractor<>(
      id,
      zimbraIdMetadataCachedMap,
      accountFolder,
      statFile,
      dateSelector,
      limitedMetadataReader
    );
  }

  @Override
  public LegacyBackupStoreMetadataExtractor<ZimbraItemId> buildItemMetadataExtractor(
    ZimbraItemId id,
    CachedMap<ZimbraItemId, Metadata> zimbraItemIdMetadataCachedMap,
    File itemFile,
    DateSelector dateSelector,
    LimitedMetadataReader limitedMetadataReader
  )
  {
    // Uses the five-argument constructor, since an item has one backing file and no stat file.
    return new LegacyBackupStoreMetadataExtractor<>(
      id,
      zimbraItemIdMetadataCachedMap,
      itemFile,
      dateSelector,
      limitedMetadataReader
    );
  }
}
