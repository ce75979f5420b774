/*
 * Restores an account's deleted items from backup into a new, timestamped folder of the live
 * mailbox. doOperation resolves the account. It runs an account scan first if the backup module
 * marks the account dirty, then opens the backed-up account and hands it to undelete with the
 * configured date window, closing it afterwards. undelete walks the backed-up list of deleted
 * items and skips those outside the window or of excluded types. It restores the rest into one
 * subfolder per item type and records failures as unrestorable items. When a secondary volume
 * exists and the operation obeys HSM, it applies HSM policies during and after the loop. The
 * account name and dates live in the operation's parameter map, and printable copies of the dates
 * feed the notification templates.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.BackupModule;
import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.ZEBAccount;
import com.jalretia.backup.ZEBItem;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.core.ReportManager;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.BlockingQuotaException;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.UnableToFindAccountOnDateError;
import com.jalretia.lib.Error.UnableToInitializeHSMError;
import com.jalretia.lib.Error.UnknownException;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.op.OperationManager;
import com.jalretia.op.StubUpdateOperationStats;
import com.jalretia.op.backup.scan.AccountScanOperation;
import com.jalretia.op.backup.scan.AccountScanOperationFactory;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.StubVolumeSpaceLeftAudit;
import com.jalretia.powerstore.VolumeSpaceLeftAudit;
import com.jalretia.powerstore.hsm.BlobMoverExceptionReceiver;
import com.jalretia.powerstore.hsm.HSMBlobMover;
import com.jalretia.powerstore.properties.PowerstoreProperties;
import com.jalretia.utils.DateUtils;
import com.jalretia.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Folder;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.Utils;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.exceptions.NoSuchFolderException;
import org.openzal.zal.exceptions.ZimbraException;

@SuppressWarnings("CanBeFinal")
public class ZEUndeleteOperation extends ZERestoreOperation
{

  public static final String OPERATION_NAME = "Undelete";
  /**
   * Progress text filled from the map that feedback() builds; numItemsRestored is the only key
   * that method supplies.
   */
  public static final String sProgressTemplate =
    " -- \n"
    + " Item restored: ${0,numItemsRestored}\n";
  /**
   * Body of the completion mail, rendered by notificationText in ntOperationCompleted; its
   * placeholders read the parameter keys below, so the printable date keys must be set (the date
   * setters always do so) for the dates to appear.
   */
  private static final String UNDELETE_OPERATION =
    "- parameters - \n" +
    "                        account: ${accountName}\n" +
    "                     start date: ${undeleteStartDatePrintable}\n" +
    "                       end date: ${undeleteEndDatePrintable}\n" +
    "  additional notification mails: ${None,notificationMails} \n" +
    "\n- stats -\n" +
    "     items restored: ${0,numItemsRestored}\n";
  private final MailboxManager                   mMailboxManager;
  private final BlobMoverExceptionReceiver       mExceptionReceiver;
  private final Provisioning                     mProvisioning;
  private final StoreAccessorProvider            mStoreAccessorProvider;
  private final ReportManager                    mReportManager;
  private final OperationManager                 mOperationManager;
  private final AccountScanOperationFactory      mAccountScanOperationFactory;
  private final PowerstoreProperties mPowerstoreProperties;
  private final ActivityManager                  mActivityManager;
  private final GzipStreamWrapper                mGzipStreamWrapper;
  /**
   * Created here rather than injected, and passed only to the HSM mover used inside the restore
   * loop.
   */
  private final StubUpdateOperationStats        mUpdateOperationStats;
  public static final String KEY_ACCOUNT_NAME                   = "accountName";
  public static final String KEY_UNDELETE_START_DATE            = "undeleteStartDate";
  public static final String KEY_UNDELETE_END_DATE              = "undeleteEndDate";
  public static final String KEY_UNDELETE_START_DATE_PRINTABLE  = "undeleteStartDatePrintable";
  public static final String KEY_UNDELETE_END_DATE_PRINTABLE    = "undeleteEndDatePrintable";


  public ZEUndeleteOperation(
      final MailboxManager mailboxManager,
      final BlobMoverExceptionReceiver exceptionReceiver,
      final Account requester,
      final String requesterEmailAddress,
      final Provisioning provisioning,
      final StoreAccessorProvider storeAccessorProvider,
      final BackupProperties backupProperties,
      final ChatBackupHelper pChatBackupHelper,
      final ReportManager reportManager,
      final OperationManager operationManager,
      final AccountScanOperationFactory accountScanOperationFactory,
      final PowerstoreProperties powerstoreProperties,
      final ConfigAccessor configAccessor,
      final ActivityManager activityManager,
      final GzipStreamWrapper gzipStreamWrapper,
      VolumeManager pVolumeManager
  )
  {
    super(
        requester,
        requesterEmailAddress,
        OPERATION_NAME,
        "Undelete",
        provisioning,
        backupProperties,
        pChatBackupHelper,
        configAccessor,
        storeAccessorProvider,
        pVolumeManager
    );
    mMailboxManager = mailboxManager;
    mExceptionReceiver = exceptionReceiver;
    mProvisioning = provisioning;
    mStoreAccessorProvider = storeAccessorProvider;
    mReportManager = reportManager;
    mOperationManager = operationManager;
    mAccountScanOperationFactory = accountScanOperationFactory;
    mPowerstoreProperties = powerstoreProperties;
    mActivityManager = activityManager;
    mGzipStreamWrapper = gzipStreamWrapper;
    mUpdateOperationStats = new StubUpdateOperationStats();
  }

  @Override
  protected String getFeedbackTemplate()
  {
    return sProgressTemplate;
  }

  @Override
  public OperationGroupSet getOperationGroups()
  {
    return new OperationGroupSet(OperationGroup.BACKUP, OperationGroup.RESTORE, OperationGroup.UNDELETE);
  }

  /**
   * Assembles the completion mail: subject, header with operation id and host, restore stats, an
   * unrestorable-items section only when that text is non-empty, digest warnings, operation info
   * and the filled template; with debugInfo it also dumps the parameter and context maps.
   */
  @Override
  public Notification ntOperationCompleted(boolean debugInfo, long completedTime)
  {
    String lSubject = getCommercialModuleName() + " Notification, " + getDescName() + " completed.";
    String lText = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n" +
                 "Operation " + getDescName() + " Completed.\n";
    lText += "\n";
    lText += "Operation Id: " + getUUId().toString() + "\n";
    lText += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    lText += "\n";
    lText += getRestoreStats();

    if ( getUnrestorableItems() != null && getUnrestorableItems().length() > 0 )
    {
      lText += "- unrestorable items -\n";
      lText += getUnrestorableItems();
      lText += "\n";
    }

    lText += getDigestWarningString();

    lText += getOperationInfo();
    lText += notificationText(UNDELETE_OPERATION);

    if ( debugInfo == true )
    {
      lText += "- debug info -\n";

      lText += "\n";
      lText += " -- parameters --\n";
      lText += TextUtils.dumpMap(getParametersMap());

      lText += "\n";
      lText += " -- context --\n";
      lText += TextUtils.dumpMap(getContext().getMap());
    }


    return new ZESimpleNotification(getNotificationGroup(),
                      lSubject,
                      lText,
                      getOperationCompletedNotificationLevel(),
                      getUUId().toString(),
                      additionalNotificationEmails());
  }


  public void setAccountName     (String name) { setParameter(KEY_ACCOUNT_NAME, name); }
  public String getAccountName () { return (String)getParameter(KEY_ACCOUNT_NAME, null); }

  /**
   * Stores the raw date plus a printable copy; null means no lower bound and is printed as "first
   * available", so the printable key is written in both cases.
   */
  public void setUndeleteStartDate(Date date) {
    setParameter(KEY_UNDELETE_START_DATE, date);
    if (date == null)
    {
      setParameter(KEY_UNDELETE_START_DATE_PRINTABLE, "first available");
    }
    else {
      setParameter(KEY_UNDELETE_START_DATE_PRINTABLE, DateUtils.createDateFormat().format(date));
    }
  }
  public Date getUndeleteStartDate () { return (Date)getParameter(KEY_UNDELETE_START_DATE, null); }

  /**
   * Same pattern as the start date; null means no upper bound, printed as "last available".
   */
  public void setUndeleteEndDate(Date date) {
    setParameter(KEY_UNDELETE_END_DATE, date);
    if ( date == null ) {
      setParameter(KEY_UNDELETE_END_DATE_PRINTABLE, "last available");
    } else {
      setParameter(KEY_UNDELETE_END_DATE_PRINTABLE, DateUtils.createDateFormat().format(date));
    }
  }
  public Date getUndeleteEndDate () { return (Date)getParameter(KEY_UNDELETE_END_DATE, null); }


  public boolean isExternalRestore()
  {
    return false;
  }

  /**
   * The restored count is not computed here: it is whatever the context holds under
   * "numCheckedItems", republished under the name the progress template expects.
   */
  public void feedback() {
    HashMap<String,Object> feedback = new HashMap<>();
    feedback.put("numItemsRestored", getContext().getAttr("numCheckedItems"));
    setFeedback(feedback);
  }


  public void doOperation() throws OperationBlockingError
  {
    Account account;
    // A lookup that throws is wrapped in UnableToFindAccountError with the original exception kept
    // as cause.
    try {
      account = mProvisioning.getAccountByName(getAccountName());
    }
    catch (ZimbraException ex)
    {
      OperationBlockingError newEx = new UnableToFindAccountError(this, getAccountName());
      newEx.initCause(ex);
      throw newEx;
    }


    // The lookup can also return null without throwing, which gets the same error but with no
    // cause.
    if ( account == null )
    {
      throw new UnableToFindAccountError(this, getAccountName());
    }

    // A dirty account is rescanned first so the backup reflects recent changes before deleted
    // items are read; a failed scan is only logged and the undelete goes on with the existing
    // backup data.
    if ( BackupModule.getInstance().isAccountDirty(account.getId()) )
    {
      AccountScanOperation operation = mAccountScanOperationFactory.create(
        "Undelete",
        getRequesterEmailAddress(),
        account.getId(),
        false,
        Collections.emptySet(),
        false
      );

      try
      {
        operation.exec();
      }
      catch (OperationBlockingError ex)
      {
        ZELog.backup.warn("Failed AccountScan on dirty account " + account.getName() + ": " + Utils.exceptionToString(ex));
      }
    }

    ZEBAccount srcAccount = getResourceManager().getBAccountFromName(getAccountName(), null);

    if ( srcAccount == null )
    {
      // The backed-up account could not be opened, so the error reports the operation's
      // human-readable date.
      throw new UnableToFindAccountOnDateError(this, getAccountName(), getHumanDate());
    }

    // The finally block closes the backed-up account whether undelete returns or throws.
    try
    {
      Date undeleteStartDate = getUndeleteStartDate();
      Date undeleteEndDate = getUndeleteEndDate();

      ZELog.backup.info(this, "Starting undelete");
      // The point-in-time date is passed as null; the items considered are limited only by the
      // start and end dates.
      ZEUndeleteOperation.this.undelete(srcAccount, null, undeleteStartDate, undeleteEndDate, this);
      ZELog.backup.info(this, "Undelete finished");
    } finally
    {
      srcAccount.close();
    }
  }

  /**
   * Extends the base info with the account, the date window (null bounds shown as first/last
   * available) and any extra notification addresses joined by ", ".
   */
  @Override
  public String getOperationInfo()
  {
    String text = super.getOperationInfo();

    text += "Account: " + getAccountName() + "\n";
    Date start = getUndeleteStartDate();
    Date end = getUndeleteEndDate();
    if ( start != null )
      text += "Start date: " + DateUtils.createDateFormat().format(start) + "\n";
    else
      text += "Start date: first available" + "\n";
    if ( end != null )
      text += "End date: " + DateUtils.createDateFormat().format(end) + "\n";
    else
    {
      text += "End date: last available" + "\n";
    }

    Set<String>  additionalNotifications = additionalNotificationEmails();
    if ( additionalNotifications != null && additionalNotifications.size() != 0 )
    {
      text += "Additional notifications: " + StringUtils.join(additionalNotifications,", ") + "\n";
    }
    text += "\n";

    return text;
  }

  /**
   * Restore loop shared by doOperation; op supplies state checks, HSM settings and the
   * unrestorable-item list, and ZimbraExceptions anywhere in the body become an
   * OperationBlockingError.
   */
  public void undelete(
      ZEBAccount srcAccount,
      Date date,
      Date undeleteStartDate,
      Date undeleteEndDate,
      ZEUndeleteOperation op
  ) throws OperationBlockingError
  {
    try {
      // Colour given to every folder this method creates.
      final Item.Color purple = new Item.Color(0xBA86E5);

      // The date is set and trialCheck run on the backed-up account before any live mailbox is
      // touched.
      srcAccount.setDate(date);
      srcAccount.trialCheck(op);

      ZELog.backup.info(this, "Undeleting " + op.getAccountName());

      // The target is the live account with the same mail name as the backed-up one.
      Account newAccount = mProvisioning.getAccountByName(srcAccount.getMailName());
      OperationContext zContext = mProvisioning.createZContext();
      Mailbox mbox = Mailbox.getByAccount(newAccount);

      Iterator<Integer> itemIterator = srcAccount.deletedItemList().iterator();
      // Passed unchanged to every item restore; never changed in this method.
      boolean restoreOnError = true;

      HSMBlobMover hsmBlobMover = null;
      // The mover is built only with a secondary volume and HSM obeyed; the volume lookup sits
      // inside the try so a ZxError from it or the constructor becomes UnableToInitializeHSMError.
      if ( StoreVolume.hasSecondaryMessageVolume() && op.getObeyHSM() )
      {
        try
        {
          StoreVolume.getCurrentSecondaryMessageVolume();
          VolumeSpaceLeftAudit volumeSpaceLeftAudit = new StubVolumeSpaceLeftAudit();
          hsmBlobMover = new HSMBlobMover(
              mMailboxManager,
              mProvisioning,
              mActivityManager,
              getContext(),
              null,
              mExceptionReceiver,
              mStoreAccessorProvider,
              volumeSpaceLeftAudit,
              mUpdateOperationStats,
              mGzipStreamWrapper
          );
        } catch( ZxError ex )
        {
          OperationBlockingError newEx = new UnableToInitializeHSMError(op);
          newEx.initCause(ex);
          throw newEx;
        }
      }

      Folder folder;
      String folderPath;
      // The folder name carries the current time to the second as day_month_year
      // hour_minute_second under parent id 1; if a folder with that name already exists it is
      // reused instead of created.
      SimpleDateFormat df = new SimpleDateFormat("dd_MM_yyyy HH_mm_ss");
      folderPath = "undelete " + df.format(new Date());
      try
      {
        folder = mbox.getFolderByName(zContext, folderPath, 1);
      } catch (NoSuchFolderException ex)
      {
        folder = mbox.createFolder(zContext, folderPath, 1, (byte) 0, (byte) -1, 0, purple, null);
      }
      // Restored items do not get their IMAP deleted flag back.
      op.setRestoreIMAPDeletedFlag(false);

      int counter = 0;
      while (itemIterator.hasNext())
      {
        op.checkOperationState();
        counter ++;
        // counter is never reset, so HSM is applied on the 50th pass and before every later item,
        // skipped ones included since this runs before the filter; failures are logged and the
        // loop continues.
        if ( counter >= 50 && op.getObeyHSM() && StoreVolume.hasSecondaryMessageVolume() && hsmBlobMover != null )
        {
          try
          {
            hsmBlobMover.applyHSM(mbox);
          }
          catch (Exception ex)
          {
            ZELog.backup.warn(this, "Unable to apply HSM policies: " + Utils.exceptionToString(ex));
          }
        }
        Integer id = itemIterator.next();
        ZEBItem bitem = srcAccount.getBItem(id);
        try
        {
          bitem.setDate(date);
          // Skips item types 1 and 13, items not marked deleted, and items whose state falls
          // outside the start/end window; continue still runs the finally that closes the item.
          if (bitem.getType() == 1 || bitem.getType() == 13 || !bitem.isDeleted() || !bitem.stateIsAfter(undeleteStartDate) || !bitem.stateIsBefore(undeleteEndDate))
          {
            continue;
          }

          Folder subfolder;
          // Items go into a subfolder named after their type, drafts into "draft"; a missing
          // subfolder is created under the dated folder with the item's type as view.
          String folderName = bitem.getStringType();
          if (bitem.isDraft())
          {
            folderName = "draft";
          }
          try
          {
            subfolder = mbox.getFolderByName(zContext, folderName, folder.getId());
          } catch ( NoSuchFolderException ex )
          {
            subfolder = mbox.createFolder(zContext, folderName, folder.getId(), (byte)0, bitem.getType(), 0, purple, null);
          }
          int folderId = subfolder.getId();

          ZELog.backup.debug(this, "item:" + bitem.getId() + " del:" + bitem.isDeleted() + " after:" + bitem.stateIsAfter(undeleteStartDate) + " before: " + bitem.stateIsBefore(undeleteEndDate));
          ZELog.backup.debug("item: " + bitem.getId() + " Delete date: " + bitem.getStartDate());

          bitem.restore(mbox, zContext, restoreOnError, srcAccount, date, op, folderId, true);
        } catch( BlockingQuotaException ex )
        {
          ZELog.backup.warn(this, "Unable to restore item " + id + ", quota reached, stopping undelete operation.");
          throw ex;
        } catch( OperationBlockingError ex )
        {
          ZELog.backup.warn(this, "Unable to restore item " + id + ", account " + srcAccount.getMailName() + "(" + srcAccount.getZimbraId() + "):\n" + Utils.exceptionToString(ex));
          op.addUnrestorableItem(srcAccount.getZimbraId(), srcAccount.getMailName(), id);
        } finally
        {
          // Every fetched item is closed, whether restored, skipped or failed.
          bitem.close();
        }
      }

      // A last HSM pass after all items, using a separate mover built with the shorter
      // constructor; its failures are only logged.
      if ( StoreVolume.hasSecondaryMessageVolume() && op.getObeyHSM() )
      {
        try
        {

          StoreVolume.getCurrentSecondaryMessageVolume();
          VolumeSpaceLeftAudit volumeSpaceLeftAudit = new StubVolumeSpaceLeftAudit();
          HSMBlobMover blobMover = new HSMBlobMover(
              mMailboxManager,
              mProvisioning,
              mActivityManager,
              mStoreAccessorProvider,
              volumeSpaceLeftAudit,
              mExceptionReceiver,
              mGzipStreamWrapper
          );
          blobMover.applyHSM(mbox);
        }
        catch (Exception ex)
        {
          ZELog.backup.warn(this, "Unable to apply HSM policies: " + Utils.exceptionToString(ex));
        }
      }
    }
    catch ( ZimbraException ex )
    {
      // The failing account's id is saved in the context under "lastAccountId" before the error is
      // wrapped.
      op.getContext().setAttr("lastAccountId",srcAccount.getZimbraId());
      throw new OperationBlockingError( op, new UnknownException(ex) );
    }
  }

}
