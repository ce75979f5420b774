/*
 * Contract for repairing an item's missing content references and reporting the digests added by
 * the latest repair.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.ContentAccessorFactory;

import java.util.Set;

public interface BackupItemContentFix
{
  public boolean resolveContentIssuesInMetadata(BackupItem entry, ContentAccessorFactory contentAccessorFactory);
  public Set<String> getNewDigests();
}
