/*
 * Runs backup scans of mail accounts against a backup directory, with checks before and during the
 * scan. doOperation checks the backup path first: it must be initialized, writable, case-sensitive
 * and locked, and it records the start time used for the rate figure. doDomainScan feeds each
 * account of a domain to doAccountScan, which chooses per account between a fast scan, a soft
 * scan, a full scan of every item type, or no item scan. Which one it picks depends on whether
 * backup is enabled, the purge and deep flags, and whether the mailbox change sequence moved.
 * Counters, skip notes, the trivial I/O count and item-id sets live in the shared operation
 * context, so all scan helpers of one run see the same values.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.BackupModule;
import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.ZEBAccount;
import com.jalretia.backup.ZEBItem;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.core.ReportManager;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.BackupNotInitializedError;
import com.jalretia.lib.Error.BackupPathAlreadyInUseError;
import com.jalretia.lib.Error.FSCaseInsensitiveError;
import com.jalretia.lib.Error.NullItemError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.OperationCriticalError;
import com.jalretia.lib.Error.OperationStoppedError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.Error.TooManyIOErrorsError;
import com.jalretia.lib.Error.TrivialIOError;
import com.jalretia.lib.Error.UnableToCreateBackupDirectoryError;
import com.jalretia.lib.Error.UnableToWriteOnFolderError;
import com.jalretia.lib.Error.UnavailableFreeSpaceError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.report.Report;
import com.jalretia.license.LicenseManager;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.openzal.zal.Account;
import org.openzal.zal.AccountStatus;
import org.openzal.zal.Domain;
import org.openzal.zal.Folder;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Tag;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.MailServiceException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

public abstract class
  ZEScanOperation
  extends ZEBackupOperation
{
  /**
   * Kept separately from the superclass so account lookups and locality checks can be made here.
   */
  private final Provisioning      mProvisioning;
  private final ReportManager     mReportManager;
  /**
   * Stays null when the first or third constructor is used, so isZxMig is then false.
   */
  private final LicenseManager    mLicenseManager;

  /**
   * Keys stored through setParameter/getParameter or in the operation context; the string values
   * are the actual storage keys, so changing one breaks reads of values saved under the old key.
   */
  public static final String    KEY_OLD_DIGEST_LIST = "olgDigestList";
  public static final String      KEY_OLD_ACCOUNT_LIST = "oldAccountList";
  public static final String      KEY_OLD_ITEM_LIST = "oldItemList";
  public static final String KEY_DOMAIN_NAME_LIST = "domainNameList";
  public static final String       KEY_CAN_BE_FIRST_SCAN = "canBeFirstScan";
  public static final String       KEY_LAST_ACCOUNT_SEQUENCE = "lastAccountSequence";
  public static final String       KEY_DEEP_SCAN = "deepScan";
  public static final String       KEY_SMART_SCAN = "smartScan";
  public static final String       KEY_SKIP_SMART_SCAN = "skipSmartScan";
  public static final String       KEY_NUM_TRIVIAL_IO = "numTrivialIO";
  public static final String       KEY_MAX_TRIVIAL_IO_ALLOWED = "maxTrivialIOAllowed";
  /**
   * Used when no limit was set in the context; a stored limit of 0 turns the limit off in
   * addTrivialIO.
   */
  public static final int          DEFAULT_MAX_TRIVIAL_ALLOWED = 1000;

  public ZEScanOperation(Account requester, String origin, String opName, String opDescName, Provisioning provisioning, BackupProperties backupProperties, ChatBackupHelper chatBackupHelper, ReportManager reportManager, ConfigAccessor configAccessor)
  {
    super(requester, origin, opName, opDescName, provisioning, backupProperties, chatBackupHelper, configAccessor);
    mProvisioning = provisioning;
    mReportManager = reportManager;
    mLicenseManager = null;
  }

  public ZEScanOperation(Account requester, String origin, String opName, String opDescName, Provisioning provisioning, BackupProperties backupProperties, ChatBackupHelper chatBackupHelper, ReportManager reportManager, LicenseManager licenseManager, ConfigAccessor configAccessor)
  {
    super(requester, origin, opName, opDescName, provisioning, backupProperties, chatBackupHelper, configAccessor);
    mProvisioning = provisioning;
    mReportManager = reportManager;
    mLicenseManager = licenseManager;
  }

  public ZEScanOperation(Account requester, String origin, String opName, String opDescName, UUID id, String remoteHost, Provisioning provisioning, BackupProperties backupProperties, ChatBackupHelper chatBackupHelper, ReportManager reportManager, ConfigAccessor configAccessor)
  {
    super(requester, origin, opName, opDescName, id, remoteHost, provisioning, backupProperties, chatBackupHelper, configAccessor);
    mProvisioning = provisioning;
    mReportManager = reportManager;
    mLicenseManager = null;
  }

  public void setCanBeFirstScan(boolean canBeFirstScan)
  {
    setParameter(KEY_CAN_BE_FIRST_SCAN, canBeFirstScan);
  }

  public boolean canBeFirstScan()
  {
    return (boolean) getParameter(KEY_CAN_BE_FIRST_SCAN, false);
  }

  /**
   * Marks the operation as having a warning for every skipped item, but only writes details into
   * "skippedItemsExceptions" while the counter value returned by inc is below 10, which keeps that
   * text short. Any exception here is only logged at debug level, so recording a skip can never
   * abort the scan.
   */
  public void addScanSkippedItem(int itemId, String account, OperationBlockingError reason)
  {
    setHasWarning();
    try
    {
      int numSkippedItems = getContext().inc("skippedItems");
      if (numSkippedItems < 10)
      {
        String skippedItems = (String) getContext().getAttr("skippedItemsExceptions", "");
        String text = "item: " + itemId + " on account " + account + "\n";
        text += " reason:" + reason.getMessage() + "\n";
        ZELog.backup.info("skipped " + text);
        getContext().setAttr("skippedItemsExceptions", skippedItems + text);
      }
    }
    catch (Exception ex) {
      ZELog.backup.debug("Exception on addSkippedItem: " + Utils.exceptionToString(ex));
    }
  }


  /**
   * Calls feedback after each account so progress is reported while a long domain is scanned; any
   * blocking error from one account stops the whole domain loop.
   */
  protected void doDomainScan(Domain domain, boolean cleanAccount, boolean fastScan, boolean scanItems) throws ZimbraException, OperationBlockingError
  {
    ZELog.backup.info(this, "Starting Domain Scan: " + domain.getName());
    for (Account account : ZEUtils.getAllZimbraAccounts(domain, mProvisioning))
    {
      doAccountScan(account, cleanAccount, fastScan, scanItems);
      feedback();
    }
  }
  
  public void setMaxTrivialIoAllowed(int num)
  {
    getContext().setAttr(KEY_MAX_TRIVIAL_IO_ALLOWED, num);
  }
  
  /**
   * Returns 1000 when no limit is stored; see addTrivialIO for how the value is applied.
   */
  public int getMaxTrivialAllowed()
  {
    return (int)getContext().getAttr(KEY_MAX_TRIVIAL_IO_ALLOWED, DEFAULT_MAX_TRIVIAL_ALLOWED);
  }

  protected void setSequence(int sequence)
  {
    getContext().setAttr(KEY_LAST_ACCOUNT_SEQUENCE, sequence);
  }

  /**
   * Returns 0 when no sequence has been stored yet, for example before the first account is
   * scanned.
   */
  public int getSequence()
  {
    if (getContext().hasAttr(KEY_LAST_ACCOUNT_SEQUENCE)) 
    {
      return (int) getContext().getAttr(KEY_LAST_ACCOUNT_SEQUENCE);
    } 
    else 
    {
      return 0;
    }
  }

  public boolean isDeep()
  {
    return (boolean) getParameter(KEY_DEEP_SCAN, false);
  }

  public void setDeep(boolean deep)
  {
    setParameter(KEY_DEEP_SCAN, deep);
  }

  /**
   * Always false here; purge and export behaviour in doAccountScan only applies when a subclass
   * overrides these.
   */
  public boolean isPurging()
  {
    return false;
  }

  public boolean isExport()
  {
    return false;
  }

  public void setSkipSmartScan(boolean skipSmartScan)
  {
    setParameter(ZEScanOperation.KEY_SKIP_SMART_SCAN, skipSmartScan);
  }

  public boolean skipSmartScan()
  {
    return (boolean) getParameter(ZEScanOperation.KEY_SKIP_SMART_SCAN, false);
  }

  /**
   * Soft-scans every item id the backup account lists, without reading the mailbox; each item is
   * closed in finally even when softScan throws, so one failure does not leak the item handle.
   */
  protected void softItemsScan(ZEBAccount baccount) throws OperationBlockingError 
  {
    Set<Integer> itemList = baccount.itemList(true, this);
    Iterator<Integer> it = itemList.iterator();
    while (it.hasNext()) {
      int id = it.next();
      ZEBItem bitem = baccount.getBItem(id);
      try 
      {
        bitem.softScan(this);        
      }
      finally 
      {
        bitem.close();
      }
    }      
  }  
  
  /**
   * Takes either a loaded item or only an id; with item null the item is fetched by id with type
   * -1, and a failed lookup is recorded as a skipped item rather than stopping the scan.
   */
  private void scanMailItem(ZEBAccount baccount, Item item, Integer itemId, Mailbox mbox, OperationContext zContext) 
      throws OperationBlockingError, ZimbraException
  {
    try
    {
      if(item == null)
      {
        try
        {
          item = mbox.getItemById(zContext, itemId, (byte) -1);
        }
        catch (ZimbraException itemEx)
        {
          OperationBlockingError ex2 = new OperationBlockingError(this);
          ex2.initCause(itemEx);
          addScanSkippedItem(itemId, mbox.getAccount().getName(), ex2);
          return;
        }        
      }
      // Items that belong to another mailbox are ignored so they are not stored under this
      // account.
      if (item.getMailboxId() != mbox.getId()) 
      {
        ZELog.backup.debug(this, "item not in the current mailbox: " + item.toString());
        return;
      }
      baccount.synchronize(item, mbox, this);
    }
    catch (OperationBlockingError ex)
    {
      // Critical errors abort the whole operation; other blocking errors only skip this item,
      // using the loaded item's id when there is one.
      if(ex instanceof OperationCriticalError)
      {
        throw ex;
      }
      else
      {
        addScanSkippedItem(item != null ? item.getId() : itemId, mbox.getAccount().getName(), ex);
      }
    }
    catch (TrivialIOError e) 
    {
      // Trivial I/O errors are counted, and addTrivialIO may still throw once the limit is
      // reached.
      addTrivialIO(item != null ? item.getId() : itemId, mbox.getAccount().getName(), e);
    } 
    
  }

  /**
   * Counts trivial I/O errors over the whole operation and throws TooManyIOErrorsError once the
   * counter value reaches the limit, unless the limit is 0. Example with the default 1000: calls
   * returning 1 to 999 only log, the call returning 1000 throws.
   */
  public void addTrivialIO(int itemId, String account, ZxError reason) throws OperationBlockingError
  {
    int numTrivialIO = getContext().inc(ZEScanOperation.KEY_NUM_TRIVIAL_IO);
    if ((numTrivialIO >= getMaxTrivialAllowed()) && (getMaxTrivialAllowed() != 0)) {
      throw new TooManyIOErrorsError(this, getMaxTrivialAllowed(), reason.getMessage());
    }
    String text = "item: " + itemId + " on account " + account + "\n";
    text += " reason: " + reason.getMessage() + "\n";
    ZELog.backup.info("skipped " + text);
  }

  /**
   * Smart scan: uses the mailbox change sequence stored in the backup account to touch only what
   * changed. Tombstones since that sequence become deletions; a failure there is only logged or
   * reported, so modified items, folders and tags are still scanned.
   */
  protected void fastItemsScan(Mailbox mbox, OperationContext zContext, ZEBAccount baccount) throws OperationBlockingError, ZimbraException 
  {
    try
    {
      mbox.beginTrackingSync();
      List<Integer> tombstoneList = mbox.listTombstones(baccount.getLastSequence());
      baccount.deleteItems(new HashSet<>(tombstoneList), this);
    }
    catch (MailServiceException ex)
    {
      ZELog.backup.err(this, mbox.getAccount(), "Minor Error, unable to detected deleted items during SmartScan: " + ex.getMessage());
    }
    catch (ZimbraException ex) 
    {
      mReportManager.doReport(new Report().setOperationException(ex, this));
      ZELog.backup.info(this, mbox.getAccount(), "Minor Exception, unable to detected deleted items during SmartScan: " + Utils.exceptionToString(ex));
    }
    // Modified items come back as ids and are loaded one by one in scanMailItem; folders and tags
    // come back as objects and are passed in directly.
    List<Integer> itemList = mbox.getModifiedItems(zContext, baccount.getLastSequence());
    for(int itemId : itemList)
    {
      scanMailItem(baccount, null, itemId, mbox, zContext);
    }

    List<Folder> folderList = mbox.getModifiedFolders(baccount.getLastSequence());
    for(Folder folder : folderList)
    {
      scanMailItem(baccount, folder, null, mbox, zContext);
    }

    List<Tag> tagList = mbox.getModifiedTags(zContext, baccount.getLastSequence());
    for(Item tag : tagList)
    {
      scanMailItem(baccount, tag, null, mbox, zContext);
    }
  }

  /**
   * Set in doOperation and used to turn the checked-account count into a per-second rate; until
   * then it is 0.
   */
  long startTime = 0;

  /**
   * Scans one account. It returns early, without touching the backup account, when the account is
   * not on this server, in maintenance, has backup disabled while not purging, or has no readable
   * mailbox. Otherwise the backup account is always closed and the checked count and rate updated
   * in finally.
   */
  protected void doAccountScan(Account account, boolean cleanAccount, boolean fastScan, boolean scanItems) throws ZimbraException, OperationBlockingError 
  {

    // Stop request, free space and write access are checked before any work on the account, and
    // again after the mailbox sync starts.
    checkOperationState();
    checkWritePermission();
    boolean backupEnabled = isBackupEnabled(account);  // when backup is disabled the backed up account is deleted
    // Rate format keeps at most one decimal: 25 accounts checked in 10000 ms gives 25 / 10.0 =
    // 2.5, stored as "2.5".
    java.text.DecimalFormat df = new java.text.DecimalFormat("#.#");
    if (!mProvisioning.onLocalServer(account)) 
    {
      ZELog.backup.debug(this, "Account " + account.getName() + " skipped: not on local server");
      return;
    }

    if (AccountStatus.maintenance.equals(account.getAccountStatus()))
    {
      ZELog.backup.warn(this, "Account " + account.getName() + " skipped: Maintenance mode");
      getContext().inc("numSkippedAccounts");
      addNote("Account " + account.getName() + " skipped: Maintenance mode");
      return;
    }
    
    // When not purging, a disabled account is only counted and left as is; only in purge mode does
    // it reach the later branch that deletes its backup data.
    if (!isPurging() && !backupEnabled)
    {
      if (isExport()) 
      {
        ZELog.backup.warn(this, "Export of account " + account.getName() + " skipped (disabled by COS)");
      }
      else 
      {
        ZELog.backup.warn(this, "Backup of account " + account.getName() + " skipped (disabled by COS)");
      }
      getContext().inc("numSkippedAccounts");
      getContext().inc("numCheckedAccounts");
      double numChecked = (int) getContext().getAttr("numCheckedAccounts");
      String item4s = df.format(numChecked / ((System.currentTimeMillis() - startTime) / 1000.));
      getContext().setAttr("items4s", item4s);
      return;
    }

    ZELog.backup.info(this, "Starting Account Scan: " + account.getName());
    OperationContext zContext = mProvisioning.createZContext();
    Mailbox mbox = null;
    try
    {
      mbox = Mailbox.getByAccount(account, true);
    }
    catch (ZimbraException e)
    {
      ZELog.backup.warn(this, "Cannot get mailbox for account " + account + ". Skipping.");
      ZELog.backup.debug(this, Utils.exceptionToString(e));
      addNote("Skipped account " + account);
      return;
    }

    // Obtained after all early returns because the finally below closes it; it must not be fetched
    // on a path that skips the try.
    ZEBAccount baccount = BackupModule.getResourceManager().getBAccountFromId(getBackupPath(), account.getId());
    try
    {
      getContext().setAttr("lastAccountId", baccount.getZimbraId());

      // Reached only while purging, since the non-purging disabled case returned above; the backup
      // copy is deleted once and counted in numDeletedAccounts.
      if (!backupEnabled)
      {
        if (isExport()) 
        {
          ZELog.backup.warn(this, "Export of account " + account.getName() + " skipped (disabled by COS)");
        } 
        else 
        {
          ZELog.backup.warn(this, "Backup of account " + account.getName() + " skipped (disabled by COS)");
        }
        getContext().inc("numSkippedAccounts");
        if (!baccount.isDeleted()) 
        {
          getContext().inc("numDeletedAccounts");
          baccount.delete(this);
        }
      }
      mbox.beginTrackingSync();
      if (backupEnabled)
      {
        getContext().inc("numActiveBackuppedAccounts");        
      }
      checkOperationState();
      checkWritePermission();
      // Stores the sequence from the previous backup before scanning; currentSequence is read
      // before the item scan and passed to synchronize to record the point this scan reached.
      setSequence(baccount.getLastSequence());
      int currentSequence = mbox.getLastChangeID();
      getContext().setAttr("totItems", ZEUtils.getMailboxItemsCount(mProvisioning, mbox));
      // Fast scan does nothing for a disabled account; for an enabled one it scans changes only
      // when scanItems is set, but always synchronizes the account data.
      if(fastScan)
      {
        if(backupEnabled)
        {
          if(scanItems)
          {
            fastItemsScan(mbox, zContext, baccount);
          }
          baccount.synchronize(account, mbox, currentSequence, this);
          if(cleanAccount)
          {
            BackupModule.getInstance().cleanAccount(baccount.getZimbraId());
          }
        }
      }
      else
      {
        if (isPurging()) 
        {
          // Purge mode: soft scan when backup is disabled or nothing changed without deep mode;
          // otherwise a full scan. Example: stored sequence 500, mailbox change id 500, not deep,
          // gives a soft scan.
          if (!backupEnabled || (!isDeep() && (baccount.getLastSequence() == currentSequence))) 
          {
            if (scanItems)
            {
              softItemsScan(baccount);
            }
          } 
          else
          {
            if (scanItems)
            {
              doAllItemsScan(mbox, zContext, baccount);
            }
          }
        } 
        else 
        {
          // Normal mode: a full scan runs only for enabled accounts whose sequence moved or when
          // deep is set; stored 500 and current 520 gives a full scan.
          if (backupEnabled && (isDeep() || (baccount.getLastSequence() != currentSequence))) 
          {
            if (scanItems)
            {
              doAllItemsScan(mbox, zContext, baccount);
            }
          }
        }
        if (backupEnabled) 
        {
          baccount.synchronize(account, mbox, currentSequence, this);  
          if (cleanAccount) 
          {
            BackupModule.getInstance().cleanAccount(baccount.getZimbraId()); 
          }
        }
      }
    }
    finally
    {
      baccount.close();
      getContext().inc("numCheckedAccounts");
      double numChecked = new Double((int) getContext().getAttr("numCheckedAccounts"));
      String item4s = df.format(numChecked / ((System.currentTimeMillis() - startTime) / 1000.));
      getContext().setAttr("items4s", item4s);
    }
  }


  /**
   * Full scan: all backed-up item ids are read first and also stored as "existingItemList", then
   * each item type is scanned in this fixed order. The set read here is passed to deleteItems at
   * the end, so whatever ids it still holds then are deleted from the backup.
   */
  private void doAllItemsScan(Mailbox mbox, OperationContext zContext, ZEBAccount baccount) throws ZimbraException, OperationBlockingError 
  {
    Set<Integer> baccountItemList = baccount.itemList(true, this);
    setExistingBAccountItemList(baccountItemList);
    ZELog.backup.debug(this, "begin doItemsScan");
    doItemsScan(mbox, zContext, baccount, (byte) 1);
    doItemsScan(mbox, zContext, baccount, (byte) 2);
    doItemsScan(mbox, zContext, baccount, (byte) 3);
    doItemsScan(mbox, zContext, baccount, (byte) 5);
    doItemsScan(mbox, zContext, baccount, (byte) 6);
    doItemsScan(mbox, zContext, baccount, (byte) 8);
    doItemsScan(mbox, zContext, baccount, (byte) 9);
    doItemsScan(mbox, zContext, baccount, (byte) 10);
    doItemsScan(mbox, zContext, baccount, (byte) 11);
    doItemsScan(mbox, zContext, baccount, (byte) 13);
    doItemsScan(mbox, zContext, baccount, (byte) 14);
    doItemsScan(mbox, zContext, baccount, (byte) 15);
    doItemsScan(mbox, zContext, baccount, (byte) 16);
    // The last two types are scanned only when the running server version is at least 8.
    if(ZimbraVersion.current.isAtLeast(8))
    {
      doItemsScan(mbox, zContext, baccount, (byte) 17);
      doItemsScan(mbox, zContext, baccount, (byte) 18);
    }
    ZELog.backup.debug(this, "end doItemsScan");
    baccount.deleteItems(baccountItemList, this);
  }

  /**
   * Loads every item of one type and synchronizes each into the backup account. Stop request, free
   * space and write access are checked before every item, so a long list can be interrupted
   * mid-way.
   */
  private void doItemsScan(Mailbox mbox, OperationContext zContext, ZEBAccount baccount, byte type) throws ZimbraException, OperationBlockingError 
  {
    
    List<Item> zItemList = mbox.getItemList(type, zContext);
    Iterator<Item> iter = zItemList.iterator();

    while (iter.hasNext()) 
    {
      Item item = iter.next();
      checkOperationState();
      checkWritePermission();

      // A null entry aborts the scan through NullItemError instead of being skipped.
      if (item == null)
      {
        throw new NullItemError(this);
      }

      // Counted before the mailbox check, so items from another mailbox are included in
      // numZimbraItems.
      getContext().inc("numZimbraItems");
     
      
      try
      {
        if (item.getMailboxId() != mbox.getId()) 
        {
          ZELog.backup.debug(this, "item not in the current mailbox: " + item.toString());
          continue;
        }
        baccount.synchronize(item, mbox, this);      
      }
      catch (OperationBlockingError ex)
      {
        // Same rule as in scanMailItem: critical errors propagate, other blocking errors skip the
        // item, and trivial I/O errors go to the shared counter.
        if(ex instanceof OperationCriticalError)
        {
          throw ex;
        }
        else
        {
          addScanSkippedItem(item.getId(),mbox.getAccount().getName(), ex);
        }
      }
      catch (TrivialIOError e) 
      {
        addTrivialIO(item.getId(),mbox.getAccount().getName(), e);
      }      
    }
  }
  
  public void removeFromExistingItemList(int id)
  {
    getContext().delFromSet("existingItemList", id);
  }

  public void setExistingBAccountList(Set<String> baccountList)
  {
    getContext().setAttr("baccountList", baccountList);
  }

  public void removeFromExistingBAccountList(String zid)
  {
    getContext().delFromSet("baccountList", zid);
  }

  public void setExistingBAccountItemList(Set<Integer> baccountItemList)
  {
    getContext().setAttr("existingItemList", baccountItemList);
  }
  
  public void addOldDigestToList(String digest)
  {
    getContext().addToSet(KEY_OLD_DIGEST_LIST, digest);
  }

  public Set<String> getOldDigestList()
  {
    // Cast to HashSet, so the stored value must be that type.
    HashSet<String> oldDigestList = (HashSet<String>)getContext().getAttr(KEY_OLD_DIGEST_LIST);
    return oldDigestList;
  }

  public void removeOldDigestFromList(String digest)
  {
    getContext().delFromSet(KEY_OLD_DIGEST_LIST, digest);
  }
  
  /**
   * A case-insensitive filesystem gets its own critical notification with a fixed explanatory
   * text; every other exception uses the superclass notification.
   */
  @Override
  public
    Notification ntOperationException(boolean debuginfo, Throwable ex)
  {
    if(ex instanceof FSCaseInsensitiveError)
    {
      String message = "This is a warning message from the JalreTia Backup Module.\n" +
                       "\n" +
                       "The JalreTia Backup's data is being stored in a Case Insensitive filesystem.\n" +
                       "\n" +
                       "JalreTia Backup requires its data to be stored on a Case Sensitive filesystem to properly function.\n" +
                       "The risk of data corruption is severe, please refer to the following documentation to see how to fix the current situation: " +
                       "http://docs.vendor.example/wiki/Case_Sensitive_filesystem_for_Backup" + "\n" +
                       "\n" +
                       "You can also choose to just change the backup path for JalreTia Backup to a directory in a Case Sensitive filesystem.\n" +
                       "Doing so will render the current backupped data useless, and no merge will be possible." + "\n";
        Notification nt = new ZESimpleNotification(getNotificationGroup(),"JalreTia Suite Backup Warning", 
                                                   "This is a warning message from the JalreTia Backup Module.\n" +
                                                   "\n" +
                                                   "The JalreTia Backup's data is being stored in a Case Insensitive filesystem.\n" +
                                                   "\n" +
                                                   "JalreTia Backup requires its data to be stored on a Case Sensitive filesystem to properly function.\n" +
                                                   "The risk of data corruption is severe, please refer to the following documentation to see how to fix the current situation: " +
                                                   "http://docs.vendor.example/wiki/Case_Sensitive_filesystem_for_Backup" + "\n" +
                                                   "\n" +
                                                   "You can also choose to just change the backup path for JalreTia Backup to a directory in a Case Sensitive filesystem.\n" +
                                                   "Doing so will render the current backupped data useless, and no merge will be possible." + "\n",
                                                   SeverityLevel.CRITICAL, 
                                                   null,
                                                   Collections.emptySet());
      return nt;
    }
    return super.ntOperationException(debuginfo, ex);
  }

  /**
   * Only checks preconditions, in order: backup initialized or a first scan allowed, directory
   * created if missing, writable, case-sensitive, and the path lock held. The first failure
   * throws; an uninitialized backup throws at debug severity, while directory, write and case
   * failures throw at critical severity.
   */
  @Override
  public void doOperation() throws OperationBlockingError 
  {
    startTime = System.currentTimeMillis();
    if(!BackupModule.isBackupInitialized(getBackupPath()) && !canBeFirstScan())
    {
      String notInitialized = "Operation will be ignored. Please run a Live Smart Scan to initialize the backup system.";
      ZELog.backup.info(this, "Operation will be ignored. Please run a Live Smart Scan to initialize the backup system.");
      OperationBlockingError newEx = new BackupNotInitializedError(this);
      newEx.setSeverity(SeverityLevel.DEBUG);
      throw newEx;
    }
    File backupFile = new File(getBackupPath());

    if (!backupFile.exists()) 
    {
      boolean res = backupFile.mkdirs();
      if (!res) 
      {
        OperationCriticalError newEx = new UnableToCreateBackupDirectoryError(this, getBackupPath());
        newEx.setSeverity(SeverityLevel.CRITICAL);
        throw newEx;
      }
    }
    if (!backupFile.canWrite()) 
    {
      OperationCriticalError newEx = new UnableToWriteOnFolderError(this, getBackupPath());
      newEx.setSeverity(SeverityLevel.CRITICAL);
      throw newEx;
    }
    // The case-sensitivity result may come from a cache except when this may be the first scan,
    // where the check is made again.
    boolean useCache = !canBeFirstScan();
    if (!BackupModule.getInstance().isFileSystemCaseSensitive(getBackupPath(), useCache))
    {
      OperationCriticalError newEx = new FSCaseInsensitiveError(this, getBackupPath());
      newEx.setSeverity(SeverityLevel.CRITICAL);
      throw newEx;      
    }
    if (!BackupModule.isLockOk(getBackupPath()))
    {
      throw new BackupPathAlreadyInUseError(this, getBackupPath());
    }
  }

  /**
   * Called repeatedly during scans, so permission lost mid-run stops the operation with
   * UnableToWriteOnFolderError.
   */
  public void checkWritePermission() throws OperationBlockingError 
  {
    File backupFile = new File(getBackupPath());
    if (!backupFile.canWrite()) 
    {
      ZELog.backup.crit(this, "Write permissions missing on backup directory: " + getBackupPath());
      throw new UnableToWriteOnFolderError(this, getBackupPath()); 
    }
  }

  /**
   * A stop request is checked before free space. Usable bytes are converted to MB by dividing
   * twice by 1024, so 5368709120 bytes gives 5120, which is compared to the module's space
   * threshold.
   */
  @Override
  public void checkOperationState() throws OperationStoppedError 
  {
    if (isOperationStopped()) 
    {
      throw new StoppedByUserError(this);
    }
    File backupFile = new File(getBackupPath());
    long freeSpace = backupFile.getUsableSpace() / 1024 / 1024;
    if (freeSpace < BackupModule.getInstance().getSpaceThreshold()) 
    {
      ZELog.backup.crit(this, "Free space is under the threshold. Available Disk Space: " + freeSpace + " MB");
      throw new UnavailableFreeSpaceError(this, freeSpace);
    }
  }

  /**
   * True only with a license manager set (second constructor) and a license type name equal to
   * "ZxMig".
   */
  public boolean isZxMig()
  {
    return mLicenseManager != null && mLicenseManager.getLicense().getLicenseTypeName().equals("ZxMig");
  }
}
