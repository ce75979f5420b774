/*
 * Restores a backed-up account under a new name. doOperation refuses to run if the destination
 * name already exists. If the live source account is marked dirty, it scans that account first. It
 * then resolves the backed-up source state at the requested date, by id when one is given and
 * otherwise by name, and passes it to restoreOnNewAccount. That method creates the new account
 * from the backup, walks the backed-up item ids restoring every non-deleted item into the new
 * mailbox, periodically flushes the destination map and applies HSM, then restores post-item
 * account data and contact groups. Source and destination names are kept in the operation's
 * parameter map under the key constants, and the notification mail set is stored in the context
 * for feedback.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.BackupModule;
import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.ZEBAccount;
import com.jalretia.backup.ZEBItem;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.core.ReportManager;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.AccountAlreadyExists;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountOnDateError;
import com.jalretia.lib.Error.UnableToInitializeHSMError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZERedologNotifier;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.op.OperationId;
import com.jalretia.op.OperationManager;
import com.jalretia.op.StubUpdateOperationStats;
import com.jalretia.op.UpdateLegacyOperationStats;
import com.jalretia.op.backup.scan.AccountScanOperation;
import com.jalretia.op.backup.scan.AccountScanOperationFactory;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.hsm.BlobMoverExceptionReceiver;
import com.jalretia.powerstore.hsm.HSMBlobMover;
import com.jalretia.powerstore.properties.PowerstoreProperties;
import com.jalretia.utils.TextUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.Utils;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.exceptions.ZimbraException;

public class ZERestoreOnNewOperation extends ZERestoreOperation
{
  /**
   * Passed to the base constructor and also used as the origin name of the account scan started
   * for dirty source accounts.
   */
  public static final String OPERATION_NAME = "RestoreOnNew";
  /**
   * Progress template returned by getFeedbackTemplate; its numItemsRestored placeholder uses the
   * same key that feedback() puts into the feedback map.
   */
  public static final String sProgressTemplate = " -- \n Item restored: ${0,numItemsRestored}\n";
  /**
   * Rendered through notificationText in the completion notification; srcAccountName and
   * dstAccountName are the same keys used by the parameter constants below.
   */
  private static final String RESTORE_ON_NEW_TEMPLATE =
  "- parameters - \n" +
  "                           from: ${srcAccountName}\n" +
  "                             to: ${dstAccountName}\n" +
  "                           date: ${humanDate}\n" +
  "                    hide in GAL: ${false,hideInGAL}\n" +
  "  additional notification mails: ${,notificationMails} \n" +
  "\n" +
  "- stats -\n" +
  "     items restored: ${0,numItemsRestored}\n" +
  "\n";
  private final Provisioning                mProvisioning;
  private final MailboxManager              mMailboxManager;
  private final StoreAccessorProvider       mStoreAccessorProvider;
  private final BlobMoverExceptionReceiver  mExceptionReceiver;
  private final ReportManager               mReportManager;
  private final OperationManager            mOperationManager;
  private final AccountScanOperationFactory mAccountScanOperationFactory;
  private final PowerstoreProperties        mPowerstoreProperties;
  private final ActivityManager             mActivityManager;
  private final GzipStreamWrapper           mGzipStreamWrapper;
  private final VolumeManager               mVolumeManager;
  /**
   * Always a StubUpdateOperationStats, assigned in the constructor; it is only passed on to the
   * HSMBlobMover built during the restore.
   */
  private final UpdateLegacyOperationStats  mUpdateOperationStats;

  public ZERestoreOnNewOperation(Account requester,
                                 String origin,
                                 Provisioning provisioning,
                                 MailboxManager mailboxManager,
                                 StoreAccessorProvider storeAccessorProvider,
                                 BlobMoverExceptionReceiver exceptionReceiver,
                                 BackupProperties backupProperties,
                                 ChatBackupHelper chatBackupHelper,
                                 ReportManager reportManager,
                                 OperationManager operationManager,
                                 AccountScanOperationFactory accountScanOperationFactory,
                                 PowerstoreProperties powerstoreProperties,
                                 ActivityManager activityManager,
                                 GzipStreamWrapper gzipStreamWrapper,
                                 ConfigAccessor configAccessor,
                                 VolumeManager volumeManager)
  {
    // The base operation receives the shared collaborators, including the volume manager and store
    // accessor provider that this class also keeps for its own HSM setup.
    super( requester, origin, OPERATION_NAME, "Restore On New Account", provisioning,
           backupProperties, chatBackupHelper, configAccessor, storeAccessorProvider, volumeManager );
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mStoreAccessorProvider = storeAccessorProvider;
    mExceptionReceiver = exceptionReceiver;
    mReportManager = reportManager;
    mOperationManager = operationManager;
    mAccountScanOperationFactory = accountScanOperationFactory;
    mPowerstoreProperties = powerstoreProperties;
    mActivityManager = activityManager;
    mGzipStreamWrapper = gzipStreamWrapper;
    mVolumeManager = volumeManager;
    mUpdateOperationStats = new StubUpdateOperationStats();
  }

  /**
   * Builds the completion mail. The body holds restore stats, an unrestorable-items section,
   * operation info, the filled RESTORE_ON_NEW_TEMPLATE and any digest warning, plus parameter and
   * context dumps when debugInfo is true.
   */
  public Notification ntOperationCompleted( boolean debugInfo, long completedTime )
  {
    String subject = getCommercialModuleName() + " Notification, " + getDescName() + " completed.";
    String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n"
                  + "Operation " + getDescName() + " Completed.\n";
    text += "\n";
    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    text += "\n";
    text += "The account " + getDstAccountName() + " has been restored.\n";
    text += "If experiencing problems with the consistency of its shares, run the 'doFixShares' command of the zxsuite CLI (`zxsuite help backup` for syntax and more informations) as the zimbra user.\n";
    text += getRestoreStats();
    // A null or empty unrestorable-items string leaves the whole section out.
    if ( getUnrestorableItems() != null && getUnrestorableItems().length() > 0 )
    {
      text += "- unrestorable items -\n";
      text += getUnrestorableItems();
      text += "\n";
    }
    text += "\n";
    text += getOperationInfo();
    text += notificationText( RESTORE_ON_NEW_TEMPLATE );
    text += getDigestWarningString();
    if ( debugInfo )
    {
      text += "- debug info -\n";
      text += "\n";
      text += " -- parameters --\n";
      text += TextUtils.dumpMap( getParametersMap() );
      text += "\n";
      text += " -- context --\n";
      text += TextUtils.dumpMap( getContext().getMap() );
    }

    // The operation UUID is passed along with the group, level and additional recipients.
    return new ZESimpleNotification( getNotificationGroup(), subject, text, getOperationCompletedNotificationLevel(), getUUId().toString(), additionalNotificationEmails() );
  }

  /**
   * Keys into the operation parameter map, shared by the setters and getters below and matching
   * placeholders in RESTORE_ON_NEW_TEMPLATE.
   */
  static final public String KEY_SRC_ACCOUNT_NAME = "srcAccountName";
  static final public String KEY_SRC_ACCOUNT_ID   = "srcAccountId";
  static final public String KEY_DST_ACCOUNT_NAME = "dstAccountName";

  public void setSrcAccountName( String accountName )
  {
    setParameter( KEY_SRC_ACCOUNT_NAME, accountName );
  }

  public void setSrcAccountId( String srcAccountId )
  {
    setParameter( KEY_SRC_ACCOUNT_ID, srcAccountId );
  }

  public String getSrcAccountName()
  {
    // getParameter is cast to String, so a non-String value stored under this key makes the cast
    // fail; an unset key returns null.
    return (String)getParameter( KEY_SRC_ACCOUNT_NAME );
  }

  public String getSrcAccountId()
  {
    // doOperation calls isEmpty() on this value, so it must be set before the operation runs; an
    // empty string means the source is looked up by name.
    return (String)getParameter( KEY_SRC_ACCOUNT_ID );
  }

  public void setDstAccountName( String accountName )
  {
    setParameter( KEY_DST_ACCOUNT_NAME, accountName );
  }

  public String getDstAccountName()
  {
    return (String)getParameter( KEY_DST_ACCOUNT_NAME );
  }

  public boolean isExternalRestore()
  {
    // Always false here: the restore reads from the server's own backup.
    return false;
  }

  @Override
  protected String getFeedbackTemplate()
  {
    return sProgressTemplate;
  }

  public OperationGroupSet getOperationGroups()
  {
    // The operation belongs to the backup, restore and new-account groups at the same time.
    return new OperationGroupSet( OperationGroup.BACKUP,
                                  OperationGroup.RESTORE,
                                  OperationGroup.NEW );
  }

  public void doOperation()
    throws
    OperationBlockingError
  {
    // The base operation runs first, before any account lookup.
    super.doOperation();

    // Stored in the context so that feedback() can read it back and the notification template can
    // fill its notificationMails placeholder.
    getContext().setAttr( "notificationMails", additionalNotificationEmails() );

    Account dstAccount = null;
    try
    {
      // A lookup failure is swallowed and treated as "no such account". Only a non-null result
      // aborts with AccountAlreadyExists, before any backup state is opened.
      dstAccount = mProvisioning.getAccountByName( getDstAccountName() );
    }
    catch ( ZimbraException e )
    {
    }
    if ( dstAccount != null )
    {
      throw new AccountAlreadyExists( new OperationId( getUUId() ), getDstAccountName() );
    }

    Account account = null;
    try
    {
      // The live source account may be gone, for example deleted. In that case the lookup yields
      // null and the dirty-account scan is skipped.
      account = mProvisioning.getAccountByName( getSrcAccountName() );
    }
    catch ( ZimbraException e )
    {
    }
    // A dirty source account is scanned before its backup state is read. A blocking failure of
    // that scan is only logged, and the restore continues.
    if( account != null && BackupModule.getInstance().isAccountDirty( account.getId() ) )
    {
      AccountScanOperation operation = mAccountScanOperationFactory.create(OPERATION_NAME, getRequesterEmailAddress(), account.getId(), false, Collections.<String>emptySet(), false);
      try
      {
        operation.exec();
      }
      catch( OperationBlockingError ex )
      {
        ZELog.backup.warn( "Failed AccountScan on dirty account " + account.getName() + ": " + Utils.exceptionToString( ex ) );
      }
    }

    Date date = getDate();

    ZEBAccount srcAccount;

    // With an empty id, the backed-up account is found by name as of the date. With an id, it is
    // found by id, and the date is applied afterwards through setDate.
    if( getSrcAccountId().isEmpty() )
      srcAccount = getResourceManager().getBAccountFromName( getSrcAccountName(), date );
    else
      srcAccount = getResourceManager().getBAccountFromId( getSrcAccountId() );

    // A null result from either lookup ends the operation with UnableToFindAccountOnDateError,
    // naming the source and the human-readable date.
    if ( srcAccount == null )
    {
      throw new UnableToFindAccountOnDateError( this, getSrcAccountName(), getHumanDate() );
    }

    // The date must be set before hasState() so that the state check applies to that point in
    // time.
    srcAccount.setDate( date );

    if ( !srcAccount.hasState() )
    {
      // Closed here explicitly because this throw happens before the try whose finally closes
      // srcAccount.
      srcAccount.close();
      throw new UnableToFindAccountOnDateError( this, getSrcAccountName(), getHumanDate() );
    }
    try
    {
      // If the account has been deleted,
      // pick the backup state one second before its deletion.
      if ( srcAccount.isDeleted() )
      {
        // For a deleted account, the state one second before deletion is used. For example, a
        // deletion recorded at 10:00:05 restores the state as of 10:00:04.
        Date baDate = srcAccount.getRealDate();
        date = new Date( baDate.getTime() - 1000 );
      }

      ZELog.backup.info( this, "Starting restore on new account: " + getSrcAccountName() + " => " + getDstAccountName() );
      // This operation is passed as op, so trial checks, cancellation checks and unrestorable-item
      // records all go to it.
      restoreOnNewAccount( srcAccount, getDstAccountName(), getNewPassword(), date, this );
      ZELog.backup.info( this, "end restoreOnNewAccount" );
    }
    finally
    {
      srcAccount.close();
    }
  }

  public String getOperationInfo()
  {
    // Extends the base info with the source and destination names, and lists the additional
    // notification mails only when that set is non-null and non-empty.
    String text = super.getOperationInfo();
    text += "Source account: " + getSrcAccountName() + "\n";
    text += "Destination account: " + getDstAccountName() + "\n";
    Set<String> additionalNotifications = additionalNotificationEmails();
    if ( additionalNotifications != null && additionalNotifications.size() != 0 )
    {
      text += "Additional notifications: " +
              StringUtils.join( additionalNotifications, ", " ) +
              "\n";
    }
    text += "\n";
    return text;
  }

  public void feedback()
  {
    // Publishes numItemsRestored and notificationMails from the context; both may be null if they
    // were never set.
    HashMap<String,Object> feedback = new HashMap<String,Object>();
    feedback.put( "numItemsRestored", getContext().getAttr( "numItemsRestored" ) );
    feedback.put( "notificationMails", getContext().getAttr( "notificationMails" ) );
    setFeedback( feedback );
  }

  /**
   * Recreates a backed up account under a new name and restores its items into it.
   *
   * @param srcAccount    - a BAccount from the account you want to restore
   * @param dstAccount    - a name for the new account
   * @param newPassword   - password for the new account
   * @param date          - the date for the last backup state
   * @param op            - Operation object
   *
   * @throws OperationBlockingError
   */
  public void restoreOnNewAccount( ZEBAccount srcAccount,
                                   String dstAccount,
                                   String newPassword,
                                   Date date,
                                   ZERestoreOperation op )
    throws OperationBlockingError
  {
    try
    {
      // The date is set again here because this public method may be called with a different date
      // than the one doOperation set, for example the adjusted date for a deleted account.
      srcAccount.setDate( date );
      srcAccount.trialCheck( op );

      // Creates the new account from the backed-up account data. A ZimbraException anywhere below
      // is wrapped in an OperationBlockingError by the outer catch.
      Account newAccount = srcAccount.restoreAccountInfo( dstAccount, newPassword, true, op );

      ZELog.backup.info( this, "Account " + dstAccount + " created, restoring items" );
      // Sends progress once the account exists, before any item is restored.
      feedback();
      // Creating Context parameters
      OperationContext zContext = mProvisioning.createZContext();

      Mailbox mbox = Mailbox.getByAccount( newAccount );

      // Backup-side view of the new account, passed to each item restore and to the post-item
      // steps; it is closed in the outer finally.
      ZEBAccount dstBAccount = getResourceManager().getBAccountFromId( newAccount.getId() );

      try
      {
        // blobs may end up on secondary volume, if this user already reach the storage limit
        // during the restore and the restore itself happen way before the next cycle of HSMTask
        // HSMBlobMover solves this issue
        HSMBlobMover hsmBlobMover = null;
        // Since this blob mover will be used only if there is a secondary message volume, don't
        // bother instantiating it if not
        if( mVolumeManager.hasSecondaryMessageVolume() && op.getObeyHSM() )
        {
          try
          {
            // Failure to open the secondary volume's space audit raises UnableToInitializeHSMError
            // with the cause attached. This happens before the mailbox monitoring lock is taken.
            StoreVolume secondaryVolume = mVolumeManager.getCurrentSecondaryMessageVolume();
            hsmBlobMover = new HSMBlobMover( mMailboxManager, mProvisioning, mActivityManager, getContext(), null, mExceptionReceiver, mStoreAccessorProvider, mStoreAccessorProvider.get( secondaryVolume.getId() ).getVolumeSpaceLeftAudit( getUUId() ), mUpdateOperationStats, mGzipStreamWrapper );
          }
          catch( ZxError ex )
          {
            OperationBlockingError newEx = new UnableToInitializeHSMError( op );
            newEx.initCause( ex );
            throw newEx;
          }
        }

        // Locking redolog monitoring for this mailbox
        ZERedologNotifier.lockMailboxMonitoring( mbox.getId() );
        // The unlock in this try's finally releases the lock taken just above on every exit,
        // including blocking errors and cancellation.
        try
        {
          Iterator<Integer> itemIterator = srcAccount.itemList( false, this ).iterator();

          int counter = 0;

          while ( itemIterator.hasNext() )
          {
            // Checked before each item, so the operation state can stop the loop between items.
            op.checkOperationState();
            // every 50 items I flush the database
            if ( ( counter % 50 ) == 0 )
            {
              // Flushes whenever counter is a multiple of 50, which includes the very first item
              // and the iteration right after each reset to 0.
              if ( dstBAccount.getMap() != null )
                dstBAccount.getMap().flush();
            }

            // every 2000 items apply the HSM policies to the restored mailbox
            if( ++counter >= 2000 )
            {
              // Runs once every 2000 iterations, before that iteration's item is restored. It
              // needs obey-HSM, a secondary volume and a mover; any failure is only logged.
              if( op.getObeyHSM() && StoreVolume.hasSecondaryMessageVolume() && hsmBlobMover != null)
              {
                try
                {
                  hsmBlobMover.applyHSM( mbox );
                }
                catch( Exception ex )
                {
                  ZELog.backup.warn( this, "Unable to apply HSM polcies: " + Utils.exceptionToString( ex ) );
                }
              }
              // Resetting to 0, which is a multiple of 50, means the next iteration also flushes
              // the map.
              counter = 0;
            }

            Integer id = itemIterator.next();
            ZEBItem bitem = srcAccount.getBItem( id );
            try
            {
              bitem.setDate( date );
              bitem.trialCheck( op );
              if ( !bitem.isDeleted() )
              {
                // Items marked deleted at the date are skipped without being counted as
                // unrestorable.
                bitem.restore( mbox, zContext, true, dstBAccount, date, op, null, false );
              }
            }
            catch ( OperationBlockingError ex )
            {
              ZELog.backup.warn( this, "Unable to restore item " + id + ", account " + dstAccount + "(" + srcAccount.getZimbraId() + "):\n" + Utils.exceptionToString( ex ) );
              // A blocking error on one item is logged and recorded under the source account's id
              // and mail name, and the loop goes on with the next item.
              op.addUnrestorableItem( srcAccount.getZimbraId(), srcAccount.getMailName(), id );
            }
            finally
            {
              // Each backup item is closed whether its restore succeeded, was skipped or failed.
              bitem.close();
            }
          }

          // A final HSM pass covers the items restored after the last periodic pass, including
          // mailboxes with fewer than 2000 items.
          if( op.getObeyHSM() && StoreVolume.hasSecondaryMessageVolume() && hsmBlobMover != null )
          {
            try
            {
              hsmBlobMover.applyHSM( mbox );
            }
            catch( Exception ex )
            {
              ZELog.backup.warn( this, "Unable to apply HSM polcies: " + Utils.exceptionToString( ex ) );
            }
          }

          try
          {
            // Post-item account data and contact groups are fixed only after all items exist. A
            // blocking error here is logged and does not fail the restore.
            srcAccount.restoreAccountInfoPostItems( newAccount, dstBAccount, op );
            srcAccount.fixContactGroups( mbox, dstBAccount, zContext, op );
          }
          catch ( OperationBlockingError ex )
          {
            ZELog.backup.warn( this, "Unable to restore datasources on account " + dstAccount + "(" + srcAccount.getZimbraId() + "):\n" + Utils.exceptionToString( ex ) );
          }
        }
        finally
        {
          // Releases the redolog monitoring lock taken before the item loop.
          ZERedologNotifier.unlockMailboxMonitoring( mbox.getId() );
        }
      }
      finally
      {
        // The null check guards the close in case the lookup returned nothing.
        if( dstBAccount != null )
        {
          dstBAccount.close();
        }
      }
    }
    catch ( ZimbraException ex )
    {
      // Converts Zimbra exceptions into a blocking error tied to op, with the original exception
      // set as the cause.
      OperationBlockingError newEx = new OperationBlockingError( op, ex );
      newEx.initCause( ex );
      throw newEx;
    }
  }
}
