/*
 * Scans the database blobs of one volume identifier, finds those whose store file is missing or
 * empty, and copies matching files back from the backup's items directory. doOperation walks the
 * blob iterator. It first repoints any blob whose volume id is not valid to the current message
 * volume, then checks the store file and looks up the backup copy by digest. The copy itself goes
 * through a RestoreStrategy picked once in the constructor, so a dry run does the same checks and
 * counting but writes nothing. The counters are shared by doOperation, the strategies, feedback
 * and the completion notification.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.GzipStreamReader;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.powerstore.BlobInfoFromDb;
import com.jalretia.powerstore.StoreAccessor;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.ZEPowerstoreUtils;
import com.jalretia.utils.FSProvider;
import com.jalretia.utils.TextUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.openzal.zal.Account;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreManager;
import org.openzal.zal.Utils;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;

public class RestoreBlobsOperations extends ZEBackupOperation
{
  private final          StoreManager           mStoreManager;
  private final          VolumeManager          mVolumeManager;
  private final          DatabaseAccessor       mDatabaseAccessor;
  private final          MailboxManager         mMailboxManager;
  private final          String                 mVolumeIdentifier;
  private final          StoreAccessorProvider  mStoreAccessorProvider;
  private final          ActivityManager        mActivityManager;
  private final          FSProvider             mFsProvider;
  private final          ConfigAccessor         mConfigAccessor;
  private final          RestoreStrategy        mRestoreStrategy;
  /**
   * Counters start at zero and are updated by doOperation and by the inner strategies; feedback
   * and ntOperationCompleted read them.
   */
  private                int                    mRestoredBlobs;
  private                int                    mCheckedBlobs;
  private                int                    mBrokenBlobs;
  private                int                    mRestorableBlobs;
  private                int                    mUnrestorableBlobs;
  private                int                    mFailedRestore;
  private                int                    mFixedVolume;
  /**
   * In a dry run no database connection is opened, so volume repairs happen only in memory.
   */
  private                boolean                mDryRun;
  /**
   * Placeholder names here match the keys that feedback puts into its map; for example
   * ${0,checkedBlobs} refers to the "checkedBlobs" entry.
   */
  public final static String sProgressTemplate =
      " -- \n" +
      "Total blobs volume fixed: ${0,fixedVolume}\n" +
      "Total blobs checked: ${0,checkedBlobs}\n" +
      "Total broken blobs: ${0,brokenBlobs}\n" +
      "Total restorable blobs: ${0,restorableBlobs}\n" +
      "Total unrestorable blobs: ${0,unrestorableBlobs}\n" +
      "Total failed blob restores: ${0,failedRestore}\n" +
      "Total restored blob: ${0,restoredBlobs}\n";

  public RestoreBlobsOperations(Account requester,
                                String originatorHost,
                                Provisioning provisioning,
                                BackupProperties backupProperties,
                                ChatBackupHelper chatBackupHelper,
                                StoreManager storeManager,
                                VolumeManager volumeManager,
                                DatabaseAccessor databaseAccessor,
                                MailboxManager mailboxManager,
                                String volumeIdentifier,
                                StoreAccessorProvider storeAccessorProvider,
                                ActivityManager activityManager,
                                FSProvider fsProvider,
                                ConfigAccessor configAccessor,
                                boolean dryRun,
                                boolean compress
  )
  {
    super(requester,
          originatorHost,
          "RestoreBlobs",
          "Restore Broken Blobs",
          provisioning,
          backupProperties,
          chatBackupHelper,
          configAccessor
    );

    mStoreManager = storeManager;
    mVolumeManager = volumeManager;
    mDatabaseAccessor = databaseAccessor;
    mMailboxManager = mailboxManager;
    mVolumeIdentifier = volumeIdentifier;
    mStoreAccessorProvider = storeAccessorProvider;
    mActivityManager = activityManager;
    mFsProvider = fsProvider;
    mConfigAccessor = configAccessor;
    mCheckedBlobs = 0;
    mBrokenBlobs = 0;
    mRestorableBlobs = 0;
    mUnrestorableBlobs = 0;
    mFailedRestore = 0;
    mRestoredBlobs = 0;
    mFixedVolume = 0;
    mDryRun = dryRun;
    // dryRun takes precedence over compress: with both true the dry strategy is used and compress
    // has no effect.
    if( dryRun )
    {
      mRestoreStrategy = new DryRestoreStrategy();
    }
    else if(compress)
    {
      mRestoreStrategy = new RealRestoreCompressStrategy();
    }
    else
    {
      mRestoreStrategy = new RealRestoreStrategy();
    }
  }

  /**
   * Implementations are inner classes of the operation so they can update its restore counters
   * directly.
   */
  interface RestoreStrategy
  {
    void restore(BlobInfo item,File backupFile) throws ZimbraException;
    String getNotificationMessage();
  }


  /**
   * restore does nothing, so mRestoredBlobs and mFailedRestore stay at zero in a dry run while the
   * check counters still grow.
   */
  class DryRestoreStrategy implements RestoreStrategy
  {
    @Override
    public void restore(BlobInfo item,File backupFile) throws ZimbraException
    {
    }

    @Override
    public String getNotificationMessage()
    {
      return "This was a dry-run, nothing was actually restored, " +
             "please run with parameter dryrun false to actually " +
             "restore blobs\n\n";
    }
  }

  /**
   * Copies one backup file into the store file for the blob's mailbox, item and revision on the
   * blob's volume.
   */
  private class RealRestoreStrategy implements RestoreStrategy
  {
    @Override
    public void restore(BlobInfo item,File backupFile) throws ZimbraException
    {
      // The store is chosen by the blob's volume id, which doOperation may already have replaced
      // with the current message volume id.
      StoreAccessor store = mStoreAccessorProvider.get(item.getVolumeId());
      FileStreamReader streamReader = null;
      try {
        // openFile is overridden by the subclass, so the reader used depends on which strategy
        // instance was chosen.
        streamReader = openFile(backupFile);
        File restoredFile =
            store.getVfsFile(item.getMboxId(),
                item.getItemId(),
                item.getRevision()
            );
        // Parent directories are created, and the call waits for them, before the writer is
        // opened, since a missing blob's directory may not exist either.
        restoredFile.getParent().createRecursive().syncAndGet();
        WriteInfo writeInfo =
            VfsUtils.copy(streamReader, restoredFile.openWriterStream()).syncAndGet();
        ZELog.backup.info(RestoreBlobsOperations.this, "Blob " + restoredFile.getName() + " restored");
        mRestoredBlobs++;
      }
      catch( VfsError err ) {
        // A VfsError counts this blob as a failed restore and the loop goes on; other exceptions
        // reach doOperation's catch and end the whole operation.
        mFailedRestore++;
        ZELog.backup.warn(RestoreBlobsOperations.this, "Skipped blob: unable to copy backup file " + backupFile.getPath() + " to store " + item.getVolumeId() + " :" + Utils.exceptionToString(err));
      }
      finally {
        // The reader is closed whether the copy succeeded or failed.
        VfsUtils.closeQuietly(streamReader);
      }
    }

    /**
     * The backup file is read through a GzipStreamReader here.
     */
    protected FileStreamReader openFile(File backupFile) throws VfsError
    {
      return new GzipStreamReader(backupFile.openReaderStream());
    }

    @Override
    public String getNotificationMessage()
    {
      return "";
    }
  }

  /**
   * Used when compress is true; it returns the backup file's reader stream as is, without a
   * GzipStreamReader around it.
   */
  private class RealRestoreCompressStrategy extends RealRestoreStrategy
  {
    @Override
    protected FileStreamReader openFile(File backupFile) throws VfsError
    {
      return backupFile.openReaderStream();
    }
  }

  /**
   * Each blob is counted as checked first, then at most once as broken, and each broken blob as
   * either restorable or unrestorable.
   */
  @Override
  protected void doOperation() throws OperationBlockingError
  {
    Iterator<BlobInfo> blobInfoIterator = null;
    try {
      blobInfoIterator =
          mDatabaseAccessor.createBlobIterator(mMailboxManager, mVolumeIdentifier);
      while( blobInfoIterator.hasNext() )
      {
        mCheckedBlobs++;
        // Progress is published and the operation state checked once every 200 blobs; the counter
        // is bumped before next(), so at the 200th blob the other counters reflect 199 processed
        // blobs.
        if( mCheckedBlobs % 200 == 0 )
        {
          feedback();
          checkOperationState();
        }

        BlobInfo blobInfo = blobInfoIterator.next();

        // An invalid volume id triggers a repair that points the blob at the current message
        // volume.
        boolean validVolume = mVolumeManager.isValidVolume(blobInfo.getVolumeId());

        //fixing db volume
        if(!validVolume )
        {
          Connection conn = null;
          try
          {
            // Only a real run opens a connection; in a dry run the database update below is
            // skipped, but the in-memory repair and the count still happen.
            if(!mDryRun)
            {
              conn = ZimbraDatabase.getConnectionLegacy();
            }

            Mailbox mailbox = mMailboxManager.getMailboxById(blobInfo.getMboxId());
            BlobInfoFromDb blobInfoDB = new BlobInfoFromDb(blobInfo.getItemId(),
                                                           blobInfo.getSize(),
                                                           blobInfo.getRevision(),
                                                           blobInfo.getBlobDigest(),
                                                           mailbox.getId(),
                                                           false,
                                                           false,
                                                           mStoreAccessorProvider.get(mVolumeManager.getCurrentMessageVolume().getId())
            );

            ZELog.backup.debug("Fixing wrong volume id " + blobInfo.getVolumeId() + " for item " + blobInfo.getItemId());
            // Commits per blob, so each repaired row is saved before the next blob is read.
            if(!mDryRun && conn != null)
            {
              ZEPowerstoreUtils.updateDbItem(conn, mailbox, blobInfoDB, mVolumeManager.getCurrentMessageVolume().getId());
              conn.commit();
            }
            // The local BlobInfo is rebuilt with the current message volume id, so the path check
            // and the restore below use the new volume.
            blobInfo = new BlobInfo(blobInfo.getMboxId(),
                                    blobInfo.getItemId(),
                                    blobInfo.getRevision(),
                                    mVolumeManager.getCurrentMessageVolume().getId(),
                                    blobInfo.getSize(),
                                    blobInfo.getBlobDigest()
            );

            mFixedVolume++;
          }
          catch(ZimbraException ex)
          {
            // On failure the blob keeps its old volume id, mFixedVolume is not bumped, and the
            // checks below continue with the old location.
            ZELog.backup.warn("Error while updating blobs location on database: " + ex.getMessage());
            if(conn != null)
            {
              try
              {
                conn.rollback();
              }
              catch (ZimbraException e)
              {
                ZELog.backup.err(e.getMessage());
              }
            }
          }
          finally
          {
            // Closed whether or not the update worked; it stays null in a dry run.
            if(conn != null)
            {
              conn.close();
            }
          }
        }

        File blobPath = blobInfo.getBlobPath(mStoreAccessorProvider);

        ZELog.backup.debug("Checking path: " + blobPath.getPath());

        // Broken means the file is absent, or it is zero bytes while the database size is above
        // zero; a zero-byte file for a zero-size blob counts as healthy and is skipped.
        boolean brokenBlob = (!blobPath.exists().syncAndGet())
                              ||
                              ((blobPath.size().syncAndGet() == 0) && (blobInfo.getSize() > 0));
        if(brokenBlob)
        {
          mBrokenBlobs++;
          ZELog.backup.warn(this, "Blob " + blobPath.getPath() + " doesn't exist");
        }
        else
        {
          //saltiamo tutti gli altri
          continue;
        }

        // Backup copies are looked up by digest under <backup path>/items/<first two characters of
        // digest>/<digest>, so a digest beginning "ab" is looked for in items/ab/; a digest
        // shorter than two characters makes substring throw, which ends the operation through the
        // catch below.
        File backupFile = mFsProvider.getFile(
            new AbsolutePath(getBackupPath())
                .addChild("items")
                .addChild(blobInfo.getBlobDigest().substring(0, 2))
                .addChild(blobInfo.getBlobDigest())
        );

        if((backupFile.exists().syncAndGet())) {
          mRestorableBlobs++;
          ZELog.backup.info(this, "Blob " + blobInfo.getBlobDigest() + " can be restored");
        }
        else
        {
          // A blob with no backup copy is only counted and logged, then skipped.
          mUnrestorableBlobs++;
          ZELog.backup.info(this, "Cannot find blob " + blobInfo.getBlobDigest() + " in backup path");
          continue;
        }

        // Reached only for broken blobs that have a backup copy.
        mRestoreStrategy.restore(blobInfo,backupFile);
      }
    }
    catch(Throwable ex)
    {
      // Any throwable, including those from the strategies, becomes an OperationBlockingError with
      // the original as its cause; the totals below are then not logged.
      OperationBlockingError newEx = new OperationBlockingError(this);
      newEx.initCause(ex);
      throw newEx;
    }
    ZELog.backup.info(this, "Total blobs volume fixed: " + mFixedVolume);
    ZELog.backup.info(this, "Total blobs checked: " + mCheckedBlobs);
    ZELog.backup.info(this, "Total broken blobs: " + mBrokenBlobs);
    ZELog.backup.info(this, "Total restorable blobs: " + mRestorableBlobs);
    ZELog.backup.info(this, "Total unrestorable blobs: " + mUnrestorableBlobs);
    ZELog.backup.info(this, "Total failed blob restores: " + mFailedRestore);
    ZELog.backup.info(this, "Total restored blob: " + mRestoredBlobs);
  }

  @Override
  public void feedback()
  {
    // Keys are the placeholder names used by sProgressTemplate.
    HashMap<String, Object> feedback = new HashMap<String, Object>();
    feedback.put("fixedVolume", mFixedVolume);
    feedback.put("checkedBlobs", mCheckedBlobs);
    feedback.put("brokenBlobs", mBrokenBlobs);
    feedback.put("restorableBlobs", mRestorableBlobs);
    feedback.put("unrestorableBlobs", mUnrestorableBlobs);
    feedback.put("failedRestore", mFailedRestore);
    feedback.put("restoredBlobs", mRestoredBlobs);

    setFeedback(feedback);
  }

  @Override
  public Notification ntOperationCompleted(boolean debugInfo, long completionTime)
  {
    String subject = getCommercialModuleName() + " Notification, " + getDescName() + " completed.";
    String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n" +
            "Operation " + getDescName() + " Completed.\n";

    text += "\n";
    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + mConfigAccessor.getCurrentServer() + "\n";

    text += "\n";
    text += getOperationInfo();
    // Empty for real runs; the dry strategy adds a note that nothing was restored, placed before
    // the totals.
    text += mRestoreStrategy.getNotificationMessage();
    text += "Total blobs volume fixed: " + mFixedVolume + "\n";
    text += "Total blobs checked: " + mCheckedBlobs + "\n";
    text += "Total broken blobs: " + mBrokenBlobs + "\n";
    text += "Total restorable blobs: " + mRestorableBlobs + "\n";
    text += "Total unrestorable blobs: " + mUnrestorableBlobs + "\n";
    text += "Total failed blob restores: " + mFailedRestore + "\n";
    text += "Total restored blob: " + mRestoredBlobs + "\n";

    // With debugInfo, the operation's parameters and context maps are dumped after the totals.
    if( debugInfo ) {
      text += "- debug info -\n";
      //- parameters -
      text += " -- parameters --\n";
      text += TextUtils.dumpMap(getParametersMap());
      //- context -
      text += " -- context --\n";
      text += TextUtils.dumpMap(getContext().getMap());
    }


    Notification notification = new ZESimpleNotification(
        getNotificationGroup(),
        subject,
        text,
        SeverityLevel.INFORMATION,
        getUUId().toString(),
        additionalNotificationEmails()
    );

    return notification;
  }

  @Override
  public OperationGroupSet getOperationGroups()
  {
    return new OperationGroupSet(OperationGroup.BACKUP, OperationGroup.BLOB, OperationGroup.RESTORE);
  }

  @Override
  public boolean mustNotify()
  {
    return true;
  }
}
