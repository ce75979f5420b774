/*
 * Declares the factory for LegacyBackupStoreMetadataExtractor instances. There are two builders:
 * one for accounts keyed by ZimbraId and one for items keyed by ZimbraItemId. Each builder
 * receives a shared metadata cache, the backing files, a DateSelector and a LimitedMetadataReader.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.CachedMap;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.lib.vfs.File;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public interface LegacyBackupStoreMetadataExtractorFactory
{
  /**
   * The account variant takes the account folder and a separate stat file, while the item variant
   * takes a single item file.
   */
  LegacyBackupStoreMetadataExtractor<ZimbraId> buildAccountMetadataExtractor(
    ZimbraId id,
    CachedMap<ZimbraId, Metadata> zimbraIdMetadataCachedMap,
    File accountFolder,
    File statFile,
    DateSelector dateSelector,
    LimitedMetadataReader limitedMetadataReader
  );

  LegacyBackupStoreMetadataExtractor<ZimbraItemId> buildItemMetadataExtractor(
    ZimbraItemId id,
    CachedMap<ZimbraItemId, Metadata> zimbraItemIdMetadataCachedMap,
    File itemFile,
    DateSelector dateSelector,
    LimitedMetadataReader limitedMetadataReader
  );
}
