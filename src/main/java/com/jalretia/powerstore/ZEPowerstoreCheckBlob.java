/*
 * Checks one store volume against the database and the disk. An iterator yields the database's
 * blob entries grouped by mailbox. Each entry and revision that has a digest is compared by size
 * and digest with its file. Wrong ones are logged and counted, and missing ones are gathered per
 * mailbox for a missing-blob processor. When the mailbox id changes, and once more after the last
 * mailbox, the previous mailbox's directory is walked for files that no checked entry pointed to,
 * and these go to an unexpected-blob processor. doCheck resets and fills the shared checked-path
 * set, results store and on-disk directory map in that order.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELegacyOperationContext;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.powerstore.ZECheckBlobOperation;
import com.jalretia.powerstore.hsm.HSMBlobInfoIterator;
import com.jalretia.powerstore.hsm.HSMCheckBakFiles;
import com.jalretia.powerstore.hsm.HSMCheckUnexpected;
import com.jalretia.powerstore.hsm.HSMFileSystemInspector;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.filefilter.AgeFileFilter;
import org.openzal.zal.Account;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

@SuppressWarnings({"NestedAssignment", "PMD.AvoidDuplicateLiterals", "AssignmentToMethodParameter", "ObjectAllocationInLoop"})
public class ZEPowerstoreCheckBlob
{

  private ZECheckBlobOperation                 mOp                     = null;
  // Running totals over this object's lifetime. doCheck does not reset them, so a second call
  // keeps adding to them. Both are copied into the context after every mailbox.
  private int                                  mNumCheckedItems;
  private int                                  mNumCorrectItems;
  // Paths of blob files that existed when their entry was checked. The set itself is handed to
  // HSMCheckUnexpected, which tells expected files from unexpected ones by it. It grows across
  // mailboxes and is cleared only at the start of doCheck and after the last mailbox.
  private HashSet<String>                      mCheckedBlobFile        = new HashSet<String>();
  // Mailbox ids requested by the operation; null means every mailbox the database lists.
  private List<Integer>                        mMailboxesToCheck       = null;
  // Maps a mailbox id to the path of its numeric directory found under the volume root. It is
  // filled only when every mailbox is checked, and entries are removed as their mailboxes come out
  // of the database; whatever is left gets reported.
  private Map<Integer, String>                 mMailboxPathMissing     = null;
  // Missing-blob results of the mailbox being checked; cleared after each mailbox is processed.
  private CheckBlobResultStore                 mCheckedBlobResults     = new CheckBlobResultStore();
  // Account id to mailbox id, loaded on the first account lookup and reused afterwards. While it
  // is empty, each lookup reloads it.
  private Map<String, Integer>                 mAccountToMbox          = new HashMap();
  private StoreVolume                          mCurrentVolume;
  // Epoch milliseconds at which doCheck began. Files modified after it are left out of the disk
  // walk, so blobs written during the check are not flagged.
  private long                                 mStartTime              = 0;
  private Provisioning                         mProvisioning;
  private final StoreAccessorProvider mStoreAccessorProvider;
  private final DatabaseAccessor      mDatabaseAccessor;


  public ZEPowerstoreCheckBlob(
      ZECheckBlobOperation operation,
      Provisioning provisioning,
      StoreAccessorProvider storeAccessorProvider,
      DatabaseAccessor databaseAccessor
  )
  {
    mProvisioning = provisioning;
    mStoreAccessorProvider = storeAccessorProvider;
    mDatabaseAccessor = databaseAccessor;
    mNumCheckedItems = 0;
    mNumCorrectItems = 0;
    mOp = operation;
    mMailboxesToCheck = operation.getMailboxesToCheck();
    mMailboxPathMissing = new HashMap();
  }

  private Set getCheckedFiles()
  {
    return mCheckedBlobFile;
  }

  private void addCheckedFiles(String filepath)
  {
    mCheckedBlobFile.add(filepath);
  }

  private void resetCheckedFiles()
  {
    mCheckedBlobFile.clear();
  }

  private void addCheckBlobResult(CheckBlobResult result)
  {
    mCheckedBlobResults.addResult(result);
  }

  private CheckBlobResultStore getCheckBlobResults()
  {
    return mCheckedBlobResults;
  }

  private void resetCheckBlobResults()
  {
    mCheckedBlobResults.clear();
  }


  private StoreVolume getCurrentVolume()
  {
    return mCurrentVolume;
  }

  private void setCurrentVolume(StoreVolume volume)
  {
    mCurrentVolume = volume;
  }

  private long getStartTime()
  {
    return mStartTime;
  }

  private void setStartTime()
  {
    setStartTime(new Date().getTime());
  }

  private void setStartTime(long startTime)
  {
    mStartTime = startTime;
  }

  // Checks every blob entry of the given volume, then the disk. A failure while opening the
  // connection or building the iterator, and any ZxError during the walk, is rethrown as an
  // OperationBlockingError.
  @SuppressWarnings({"NestedTryStatement", "UseOfObsoleteCollectionType"})
  public void doCheck(StoreVolume volume)
      throws OperationBlockingError
  {

    Connection conn = null;
    setCurrentVolume(volume);
    // Cleared before createDBItemIterator may refill it from the disk, so directories from an
    // earlier volume are not reported.
    resetMissingMailboxPaths();
    // Taken before any file is read; it is the age-filter cutoff for every mailbox's disk walk.
    setStartTime();
    mOp.checkOperationState();
    // Filled by createDBItemIterator with (mailbox id, group) pairs that the iterator then reads.
    List<ZxPair<Integer, Integer>> mailboxesToCheck = new ArrayList<ZxPair<Integer, Integer>>();

    HSMBlobInfoIterator blobIterator;

    //inizializzo db
    try {
      conn = mDatabaseAccessor.getConnection();
      blobIterator = createDBItemIterator(conn, mailboxesToCheck, volume.getId());
    } catch (Exception e) {
      throw new OperationBlockingError(mOp, e);
    }

    resetCheckedFiles();
    // -1 means no mailbox has been seen yet; after the loop it tells an unused volume from a used
    // one.
    int oldMboxId = -1;

    try {
      while (blobIterator.hasNext()) {
        LinkedHashMap<Integer, LinkedList<BlobInfoFromDb>> itemsToCheck = blobIterator.next();
        for (Integer mboxId : itemsToCheck.keySet()) {
          mOp.checkOperationState();
          // Only a change of id triggers the disk walk of the previous mailbox, so a mailbox that
          // spans two consecutive batches is walked once.
          oldMboxId = onMailboxChanged(oldMboxId, mboxId, conn);

          LinkedList<BlobInfoFromDb> itemList = itemsToCheck.get(mboxId);
          doCheckMailboxBlobs(mboxId, itemList);

          // The processor gets only this mailbox's missing results, which are reset right after so
          // the next mailbox starts empty.
          BlobResultProcessor processor = new MissingBlobResultProcessor(
              mboxId,
              conn,
              mOp,
              getCheckBlobResults(),
              mStoreAccessorProvider
          );
          processor.process();
          resetCheckBlobResults();
          // The mailbox came out of the database, so its directory is not reported as unexpected.
          removeFromMissingMailboxPaths(mboxId);
        }

        mOp.updateItemsPerSec();
        mOp.feedback();
      }

      // Entries still here are on-disk mailbox directories for which the iterator produced no
      // entries.
      reportMissingMailboxPaths(conn);
      // If no mailbox came out of the iterator, nothing is walked on disk and only a note is
      // added. Otherwise the last mailbox still needs its disk walk, because onMailboxChanged
      // walks a mailbox only when a later one appears.
      if (oldMboxId == -1) {
        reportUnusedVolume(volume);
      } else {
        checkFilesystemForMailbox(oldMboxId, conn);
      }
    } catch (StoppedByUserError ex) {
      throw ex;
    } catch (ZxError e) {
      throw new OperationBlockingError(mOp, e);
    } finally {
      if (conn != null) {
        conn.close();
      }
    }
  }

  private void reportUnusedVolume(StoreVolume volume)
  {
    mOp.addNote("The " + volume.getName() +
                " volume seems unused, as no items pointing to it has been " +
                "found in Zimbra's database. No checks will be done on said " +
                "volume, and any file in it should be considered as an " +
                "\"unexpected\" BLOB."
    );
  }

  // Returns mboxId, which the caller keeps as the new previous id. On a change of id it first
  // walks the previous mailbox's directory and hands the unexpected files to their processor. It
  // then counts the new mailbox and looks up its account. A mailbox without an account is noted
  // and still checked. The checked-path set is not cleared here.
  private int onMailboxChanged(int oldMboxId, int mboxId, Connection conn)
      throws OperationBlockingError
  {
    if (oldMboxId != mboxId) {
      if (oldMboxId != -1) {
        CheckBlobResultStore unexpectedBlobsResults = doCheckFilesystemBlobs(oldMboxId);
        UnexpectedBlobResultProcessor processor = new UnexpectedBlobResultProcessor(
            oldMboxId,
            conn,
            mOp,
            unexpectedBlobsResults,
            mStoreAccessorProvider
        );
        processor.process();
        mOp.getContext().add("numUnexpectedBlobs", unexpectedBlobsResults.getStoreSize());
      }
      getContext().inc("numCheckedMailbox");
      Account account = getAccountByMailboxId(mboxId, conn);
      if (account == null) {
        String skipped =
            "Mailbox " + mboxId + " has no relative account. " +
            "The items of this mailbox will be checked anyway.";
        mOp.addNote(skipped);
        ZELog.powerstore.warn(mOp, skipped);
      } else {
        ZELog.powerstore.info(mOp, "Checking mailbox " + mboxId + " for account " + account.getName());
      }
    }
    return mboxId;
  }

  // Fills mailboxesToCheck and wraps it in an iterator over the volume's entries. Without an
  // explicit list it takes every mailbox id from the database and also scans the disk for mailbox
  // directories. With a list, no disk scan is done.
  private HSMBlobInfoIterator createDBItemIterator(
      Connection conn,
      List<ZxPair<Integer, Integer>> mailboxesToCheck, String volumeId
  )
      throws ZimbraException, SQLException
  {
    if (mMailboxesToCheck == null) {
      mailboxesToCheck.addAll(ZEPowerstoreUtils.getMailboxIds(conn));
      populateMissingMailboxPaths();
    } else {
      LinkedList<ZxPair<Integer, Integer>> existingMailboxes = ZEPowerstoreUtils.getMailboxIds(conn);
      for (Integer mailboxId : mMailboxesToCheck) {
        // The group is the id modulo 100, mapped into 1..100: 250 gives 50, 7 gives 7, and 300
        // gives 0, which becomes 100.
        Integer mailboxGroup = mailboxId % 100;
        if (mailboxGroup == 0) {
          mailboxGroup = 100;
        }
        mailboxesToCheck.add(new ZxPair<Integer, Integer>(mailboxId, mailboxGroup));
      }

      LinkedList<ZxPair<Integer, Integer>> unexistingSpecifiedMailboxes;
      {
        unexistingSpecifiedMailboxes = new LinkedList<ZxPair<Integer, Integer>>();
        unexistingSpecifiedMailboxes.addAll(mailboxesToCheck);
        unexistingSpecifiedMailboxes.removeAll(existingMailboxes);
      }
      // Requested mailboxes absent from the database are only recorded in the context; they stay
      // in the list given to the iterator.
      for (ZxPair<Integer, Integer> x : unexistingSpecifiedMailboxes) {
        getContext().addToSet("unexistingMailboxes", x.first());
      }
    }
    return new HSMBlobInfoIterator(
        conn,
        mailboxesToCheck,
        mStoreAccessorProvider.get(volumeId),
        ZimbraVersion.current.isAtLeast(7)
    );
  }

  // Logs one warning per directory left in the map, naming the account or "unknown". A failed
  // account lookup is ignored and treated as unknown.
  private void reportMissingMailboxPaths(Connection conn)
  {
    for (Integer mboxId : mMailboxPathMissing.keySet()) {
      String mailboxPath = mMailboxPathMissing.get(mboxId);
      String accountName;
      Account account = null;
      try {
        account = getAccountByMailboxId(mboxId, conn);
      } catch (OperationBlockingError ignore) {
      }
      if (account != null) {
        accountName = account.getName();
      } else {
        accountName = "unknown";
      }
      ZELog.powerstore.warn("Unexpected mailbox directory" + mboxId + " for " +
                            "user " + accountName + ". Path in store: " + mailboxPath);
    }
  }

  private void removeFromMissingMailboxPaths(Integer mboxId)
  {
    mMailboxPathMissing.remove(mboxId);
  }

  // Scans two levels under the volume root. Top-level entries must be directories with all-digit
  // names, and each child that parses as an integer and is a directory is stored under that
  // integer: root/3/1203 becomes 1203 mapped to "root/3/1203". A child with a non-numeric name is
  // logged, whether it is a file or a directory. A missing root leaves the map empty.
  private void populateMissingMailboxPaths()
  {
    String rootPath = getCurrentVolume().getRootPath();
    File volumeDir = new File(rootPath);
    if (!volumeDir.exists()) {
      return;
    }
    for (String fileName : volumeDir.list()) {
      String file = rootPath + File.separator + fileName;
      File mainDirectory = new File(file);
      // Check if the file is in the right form for the mailbox directory (contains only digits)
      if (!mainDirectory.isDirectory() || !mainDirectory.getName().matches("\\d+")) {
        continue;
      }
      for (String subFileName : mainDirectory.list()) {
        Integer mboxId = null;
        try {
          mboxId = Integer.valueOf(subFileName);
        } catch (NumberFormatException ignore) {
        }
        String subFilePath = mainDirectory.getPath()
                             + File.separator + subFileName;
        if (mboxId == null) {
          ZELog.powerstore.warn(mOp, "Unexpected mailbox directory in the store: " + subFilePath);
        } else {
          File subDirectory = new File(subFilePath);
          if (subDirectory.isDirectory()) {
            mMailboxPathMissing.put(
                mboxId,
                subFilePath
            );
          }
        }

      }
    }
  }

  private void resetMissingMailboxPaths()
  {
    mMailboxPathMissing.clear();
  }

  // Checks each entry and then each of its revisions the same way. A match counts as correct, a
  // MISSING result is kept for the missing-blob processor, and any other failure is logged and
  // counted as a wrong digest. Both counters are copied into the context once the whole list is
  // done.
  private void doCheckMailboxBlobs(
      Integer mboxId,
      List<BlobInfoFromDb> itemsToCheck
  )
  {
    for (BlobInfoFromDb blob : itemsToCheck) {
      mNumCheckedItems++;
      CheckBlobResult result = doCheckBlob(
          mboxId,
          blob
      );

      if (!result.isSuccess()) {
        if (result.getStatus() != CheckBlobResult.Status.MISSING) {
          result.printToLog(mOp);
          getContext().inc("numWrongDigestBlobs");
        } else {
          addCheckBlobResult(result);
        }
      } else {
        mNumCorrectItems++;

        if (mOp.getIsTracedLog()) {
          // Errors from trace logging are swallowed so that logging cannot stop the check.
          try {
            ZELog.powerstore.info(mOp, "[TRACE] The item " + blob.getBlobPath() + " is correct.");
          } catch (Exception ignore) {
          }
        }
      }

      if (blob.hasRevisions()) {
        for (BlobInfoFromDb revision : blob.getRevisions()) {
          mNumCheckedItems++;
          CheckBlobResult revision_result = doCheckBlob(
              mboxId,
              revision
          );

          if (!revision_result.isSuccess()) {
            if (revision_result.getStatus() != CheckBlobResult.Status.MISSING) {
              revision_result.printToLog(mOp);
              getContext().inc("numWrongDigestBlobs");
            } else {
              addCheckBlobResult(revision_result);
            }
          } else {
            mNumCorrectItems++;
            if (mOp.getIsTracedLog()) {
              try {
                ZELog.powerstore.info(mOp, "[TRACE] The item " + revision.getBlobPath() + " is correct.");
              } catch (Exception ignore) {
              }
            }
          }
        }
      }
    }

    getContext().setAttr("numCorrectItems", mNumCorrectItems);
    getContext().setAttr("numCheckedItems", mNumCheckedItems);
  }

  // Disk walk for the last mailbox, which onMailboxChanged never reaches; it then clears the
  // checked-path set.
  @SuppressWarnings({"NestedForStatement"})
  private void checkFilesystemForMailbox(int mboxId, Connection conn)
  {
    CheckBlobResultStore unexpectedBlobsResults = doCheckFilesystemBlobs(mboxId);
    UnexpectedBlobResultProcessor processor = new UnexpectedBlobResultProcessor(
        mboxId,
        conn,
        mOp,
        unexpectedBlobsResults,
        mStoreAccessorProvider
    );
    processor.process();
    mOp.getContext().add("numUnexpectedBlobs", unexpectedBlobsResults.getStoreSize());
    resetCheckedFiles();
  }

  // Walks one mailbox directory, located by the volume's own layout, with two checks: files
  // missing from the checked-path set are collected as unexpected, and backup files go to
  // HSMCheckBakFiles. Only files not modified after the start time are inspected.
  @SuppressWarnings({"NestedTryStatement", "ObjectAllocationInLoop"})
  private CheckBlobResultStore doCheckFilesystemBlobs(int mboxId)
  {
    StoreVolume volume = getCurrentVolume();
    String mailboxPath = volume.getMailboxDir(
        mboxId,
        volume.getType()
    );
    AgeFileFilter filterFileOlderThen = new AgeFileFilter(getStartTime());
    HSMFileSystemInspector fileChecker = new HSMFileSystemInspector(filterFileOlderThen);
    HSMCheckUnexpected unexpectedChecker = new HSMCheckUnexpected(
        mOp,
        getCheckedFiles(),
        getCurrentVolume(),
        mStoreAccessorProvider
    );
    fileChecker.addCheckToDo(unexpectedChecker);
    fileChecker.addCheckToDo(new HSMCheckBakFiles(mOp));

    fileChecker.doInspectDir(new File(mailboxPath));
    int fileInspected = fileChecker.getInspectedFileNumber();
    getContext().add("numCheckedBlobs", fileInspected);
    mOp.feedback();
    // An empty or absent directory adds the volume id, not the mailbox id, to
    // emptyOrUnexistingFolders.
    if (fileInspected == 0) {
      getContext().addToSet("emptyOrUnexistingFolders", volume.getId());
    }
    return unexpectedChecker.getUnexpectedBlobs();
  }

  // An entry without a digest gets the plain result and is not recorded as checked. A missing file
  // gives a MISSING result and is not recorded either. Otherwise size and digest are compared; an
  // exception is logged and the plain result is kept.
  private CheckBlobResult doCheckBlob(
      int mboxId,
      BlobInfoFromDb blob
  )
  {
    Integer id = blob.getItemId();
    CheckBlobResult result = new CheckBlobResult(blob);
    if (!blob.hasDigest()) {
      return result;
    }
    try {
      if (!blob.doBlobFileExist()) {
        String warningMessage;
        if (blob.isRevision()) {
          warningMessage = "Missing Revision Blob file:  ";
        } else {
          warningMessage = "Missing Blob file: ";
        }
        return new CheckBlobResult(
            CheckBlobResult.Status.MISSING,
            warningMessage + blob.toString(),
            blob
        );
      }

      result = ZEPowerstoreUtils.isSizeAndDigestEquals(blob, blob.getMailboxBlob().getVfsFile());
    } catch (Exception e) {
      ZELog.powerstore.warn(mOp, "[SE] Error checking item " + id + ": " + e.getMessage());
    }
    // The path is recorded even after a mismatch or an exception, so the disk walk treats the file
    // as expected.
    addCheckedFiles(blob.getBlobPath());
    return result;
  }

  // Finds the account that owns a mailbox by scanning the cached account-to-mailbox map entry by
  // entry. A failure to load the map is logged and thrown as UnableToFindAccountError with the
  // cause attached. A failed provisioning lookup, or an id absent from the map, gives null.
  private Account getAccountByMailboxId(
      Integer mboxId, Connection conn
  )
      throws OperationBlockingError
  {
    if (mAccountToMbox.isEmpty()) {
      try {
        mAccountToMbox = Mailbox.getMapAccountsAndMailboxes(conn);
      } catch (ZimbraException e) {
        OperationBlockingError newEx = new UnableToFindAccountError(Integer.toString(mboxId));
        newEx.initCause(e);
        ZELog.powerstore.err(newEx.toString());
        throw newEx;
      }
    }
    for (String accountId : mAccountToMbox.keySet()) {
      // Each value is parsed from its text, so any value whose text is a decimal integer matches.
      Integer mailboxId = Integer.parseInt(mAccountToMbox.get(accountId).toString());
      if (mailboxId.equals(mboxId)) {
        try {
          return mProvisioning.getAccountById(accountId);
        } catch (ZimbraException e) {
          return null;
        }
      }
    }
    // Mailbox ID not found
    return null;
  }

  private ZELegacyOperationContext getContext()
  {
    return mOp.getContext();
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append("ZEPowerstoreCheckBlob");
    sb.append("{mOp=").append(mOp);
    sb.append('}');
    return sb.toString();
  }
}
