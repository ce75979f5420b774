/*
 * Item visitor that clears broken parent-folder links in the item's metadata. For each state with
 * a "fid" other than -1, it checks whether that folder exists. Where the folder is missing, it
 * rewrites the state with folder id -1. Folder results are cached for the life of the visitor.
 * Changed items are overwritten after their old metadata is saved. Unchanged items have their
 * metadata file moved through the saver.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupItemVisitor;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.backup.v2.MetadataStateImpl;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreMetadataSync;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreSaveCorruptedFiles;
import com.jalretia.backup.v2.zimbrastore.ZimbraMetadata;
import com.jalretia.lib.Container;
import com.jalretia.lib.log.ZELog;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.openzal.zal.Utils;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public class FixItemFolderParentVisitor extends BackupItemVisitor
{
  private final BackupStoreAccessor mBackupStoreAccessor;
  private final LegacyBackupStoreSaveCorruptedFiles mSaveCorruptedFiles;
  private final LegacyBackupStoreMetadataSync mMetadataSync;
  /**
   * Remembers whether each folder was found, across all items this instance visits, so each folder
   * is synced at most once.
   */
  private final Map<ZimbraItemId, Boolean> mFoldersMap;
  /**
   * A single receiver reused for every folder check; it is reset before each sync so earlier
   * errors do not leak into the next result.
   */
  private final EmptyExceptionReceiver mExceptionReceiver;
  /**
   * Holds only the result of the most recent visit, because it is cleared at the start of each
   * one.
   */
  private boolean mFixedEntry;

  public FixItemFolderParentVisitor(
      BackupStoreAccessor backupStoreAccessor,
      LegacyBackupStoreSaveCorruptedFiles saveCorruptedFiles,
      LegacyBackupStoreMetadataSync metadataSync)
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mSaveCorruptedFiles = saveCorruptedFiles;
    mMetadataSync = metadataSync;
    mFoldersMap = new HashMap<ZimbraItemId, Boolean>();
    mExceptionReceiver = new EmptyExceptionReceiver();
  }

  public boolean hasFixedEntry()
  {
    return mFixedEntry;
  }

  @Override
  protected void _visit(
      BackupItem entry, ContentAccessorFactory contentAccessorFactory,
      ReadInfo readInfo
  ) throws Exception
  {
    mFixedEntry = false;
    Metadata metadata = entry.getMetadata();
    List<MetadataState> states = metadata.getStates();
    ListIterator<MetadataState> iterator = states.listIterator();
    ZimbraItemId itemId = entry.getId();
    ZimbraId accountId = itemId.getAccountId();

    while(iterator.hasNext())
    {
      MetadataState state = iterator.next();
      // The state's "metadata" string is decoded into a map; the same map backs zimbraMetadata,
      // which is encoded again if the folder gets changed.
      Map<String, Object> map = Utils.decode(state.getContainer().getString("metadata"));
      ZimbraMetadata zimbraMetadata = new ZimbraMetadata(map);
      if (map.containsKey("fid")) {
        // The decoded "fid" value is expected to be a Long and is narrowed to an int.
        int folderId = ((Long) map.get("fid")).intValue();
        // -1 is the value this visitor itself writes for a missing parent, so states that already
        // carry it are skipped.
        if(folderId != -1)
        {
          ZimbraItemId parentFolderId = new ZimbraItemId(accountId, folderId);
          boolean hasParent;

          if (mFoldersMap.containsKey(parentFolderId)) {
            hasParent = mFoldersMap.get(parentFolderId);
          } else {
            mExceptionReceiver.reset();
            // A folder counts as present when syncing it raises no exceptions in the receiver. For
            // example, if syncing folder 5 reports an error, folder 5 is cached as false and every
            // state pointing to it is changed to -1.
            mMetadataSync.syncIfExist(parentFolderId, mExceptionReceiver);
            if (mExceptionReceiver.hasExceptions()) {
              mFoldersMap.put(parentFolderId, false);
              hasParent = false;
            } else {
              mFoldersMap.put(parentFolderId, true);
              hasParent = true;
            }
          }

          if (!hasParent) {
            final Container container = state.getContainer();
            zimbraMetadata.setFolderId(-1);
            container.putString("metadata", zimbraMetadata.encode());
            // The container is rewritten in place and then wrapped in a new state, which replaces
            // the current element through the iterator without disturbing the loop.
            iterator.set(new MetadataStateImpl(container));
            mFixedEntry = true;
          }
        }
      }
    }

    if (mFixedEntry) {
      // The pre-fix metadata is saved before the overwrite is attempted.
      mSaveCorruptedFiles.saveCorruptedMetadataFile(entry.getId().toString());
      try {
        mBackupStoreAccessor.overwriteBackupItem(entry);
      } catch (Exception e) {
        // A failed overwrite is logged and not rethrown, so the visit still completes and
        // hasFixedEntry still reports true.
        ZELog.backup.warn(Utils.exceptionToString(e));
      }
    } else {
      mSaveCorruptedFiles.moveCorruptedMetadataFile(entry.getId().toString());
    }
  }

}
