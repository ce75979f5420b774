/*
 * Handler for corrupted backup files that also reports how many it handled, how many bytes it
 * wrote and its new digests.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupStoreExceptionHandler;

import java.util.Set;

public interface CorruptedBackupFilesHandler extends BackupStoreExceptionHandler
{
  String CORRUPTED_METADATA = "corruptedMetadata";
  String ORPHANED_BLOBS = "orphanedBlobs";

  int getCountHandledFiles();

  long getWrittenSize();

  Set<String> getNewDigests();
}
