/*
 * Compares the backed up entry given at construction with each visited entry and throws a typed
 * exception at the first discrepancy. The exception carries the type label and the visited entry's
 * id.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.AbstractAsyncVisitor;
import com.jalretia.backup.v2.BackupObject;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.lib.ZEUtils;

import java.util.Map;

/**
 * Compares a backed up object with the visited one and reports discrepancies
 * in their deletion state and most recent metadata
 */
public class CoherencyCheckBackupObjectValidateZimbraVisitor<T extends BackupObject>
    extends AbstractAsyncVisitor<T>
{
  private final T mBackupEntry;
  private final String mType;
  /**
   * False with the two-argument constructor; the subclasses pass their own value.
   */
  private final boolean mCheckDeleted;

  public CoherencyCheckBackupObjectValidateZimbraVisitor(T backupEntry, String type)
  {
    this(backupEntry, type, false);
  }

  public CoherencyCheckBackupObjectValidateZimbraVisitor(T backupEntry, String type, boolean checkDeleted)
  {
    mBackupEntry = backupEntry;
    mType = type;
    mCheckDeleted = checkDeleted;
  }

  @Override
  public void _visit(T entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
      throws Exception
  {
    // Cases: if the backup copy is deleted but the visited entry is not, IsDeleted is raised only
    // when mCheckDeleted is set; any other deleted backup passes with no checks; a live backup
    // copy goes on to the state and metadata checks.
    if(mBackupEntry.isDeleted() && !entry.isDeleted() && mCheckDeleted)
    {
        throw new CoherencyCheckBackupObjectIsDeleted(
            mType, entry.getId().toString());
    }
    else if(!mBackupEntry.isDeleted())
    {
      // * check that the visited entry has a most recent state
      Metadata zimbraMetadata = entry.getMetadata();
      DateSelector mostRecentDateSelector = new MostRecentDateSelector();
      // When the backup copy is live, a visited entry with no most recent state counts as a
      // deletion mismatch.
      if(!zimbraMetadata.hasStateOn(mostRecentDateSelector))
      {
        throw new CoherencyCheckBackupObjectIsNotDeleted(mType, entry.getId().toString());
      }

      // * Compare metadata fields to detect differences
      Map<String, Object> lastBackupState = null;
      Metadata backupMetadata = mBackupEntry.getMetadata();
      // If the backup has no most recent state, lastBackupState stays null and the comparison
      // below is skipped.
      if(backupMetadata.hasStateOn(mostRecentDateSelector))
      {
         lastBackupState = ZEUtils.getStrippedMetadataForComparison(
             mBackupEntry
             .getMetadata()
             .get(mostRecentDateSelector)
             .get(0)
         );
      }

      // The visited entry's most recent state exists here because of the check above; only the
      // first state of that selection is compared, after stripping through ZEUtils.
      Map<String, Object> zimbraState = ZEUtils.getStrippedMetadataForComparison(
            entry
            .getMetadata()
            .get(mostRecentDateSelector)
            .get(0)
        );
      if(lastBackupState != null && !lastBackupState.equals(zimbraState))
      {
        throw new CoherencyCheckBackupObjectZimbraMetadataException(mType, entry);
      }
    }
  }
}
