/*
 * Runs a blob-moving storage operation: for each account mailbox it applies a storage-tiering
 * policy through an HSMBlobMover, tracks progress counters in the shared operation context, and
 * reports through progress feedback, start and completion notifications and persisted statistics.
 * The constructor resolves the statistics store, the free-space audit for the destination volume
 * and a printable policy. doOperation then drives the mover over every mailbox, calling
 * checkOperationState before each one. The counters that the mover and this class write into the
 * context are later read by feedback and onClose.
 */
package com.jalretia.op.powerstore;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.OperationStoppedError;
import com.jalretia.lib.Error.PowerstoreOperationStoppedOnNEError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.Error.UnavailableFreeSpaceError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.op.UpdateLegacyOperationStats;
import com.jalretia.powerstore.StoreAccessor;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.VolumeSpaceLeftAudit;
import com.jalretia.powerstore.ZEPowerstoreHSMPolicies;
import com.jalretia.powerstore.ZEPowerstoreStats;
import com.jalretia.powerstore.ZEPowerstoreStatsImpl;
import com.jalretia.powerstore.ZEPowerstoreStatsInMemory;
import com.jalretia.powerstore.hsm.BlobMoverExceptionReceiver;
import com.jalretia.powerstore.hsm.HSMBlobMover;
import com.jalretia.powerstore.properties.PowerstoreProperties;
import com.jalretia.utils.TextUtils;

import java.util.HashMap;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

public class ZEMoveBlobOperation
  extends ZEHSMOperation
{
  /**
   * Passed to the parent constructor as the operation's name.
   */
  public final static String OPERATION_NAME = "MoveBlobs";
  /**
   * Progress text returned by getFeedbackTemplate; each named placeholder matches a key that
   * feedback() puts in its map.
   */
  public static final String sProgressTemplate = " -- \n" +
  " Checked Mailboxes:  ${0,numCheckedAccounts}/${??,numTotalAccounts}\n" +
  " Affected Mailboxes: ${0,numUpAccounts}/${??,numTotalAccounts}\n" +
  " Last Account:       ${,currentAccount}\n" +
  " Policies:           ${,currentPolicy}\n" +
  " Moved Blobs:        ${0,numMovedBlobs}\n" +
  " Copied Blobs:       ${0,numCopiedBlobs}\n" +
  " Linked Blobs:       ${0,numLinkedBlobs}\n" +
  " Skipped Blobs:      ${0,numSkippedBlobs}\n" +
  " Total Data Read:    ${0,numMBytesRead} [${0,numBytesRead} bytes]\n" +
  " Total Data Written: ${0,numMBytesWritten} [${0,numBytesWritten} bytes]\n" +
  " Total Data Saved:   ${0,numMBytesSaved} [${0,numBytesSaved} bytes]\n";

  /**
   * Appended to the completion notification through notificationText; its keys are the parameters
   * that onClose sets when the outcome is success.
   */
  private static final String MOVE_BLOB_TEMPLATE = "- stats -\n" +
      "                    moved items: ${0,numMovedBlobs}\n" +
      "                   linked items: ${0,numLinkedBlobs}\n" +
      "                  skipped items: ${0,numSkippedBlobs}\n" +
      "                    mbytes read: ${0,numMBytesRead}\n" +
      "                 mbytes written: ${0,numMBytesWritten}\n" +
      "                   mbytes saved: ${0,numMBytesSaved}\n";

  private final Provisioning                     mProvisioning;
  private final MailboxManager                   mMailboxManager;
  private final ActivityManager                  mActivityManager;
  private final BlobMoverExceptionReceiver       mExceptionReceiver;
  private final GzipStreamWrapper                mGzipStreamWrapper;
  private final VolumeSpaceLeftAudit             mVolumeSpaceLeftAudit;
  private final UpdateLegacyOperationStats       mUpdateOperationStats;
  /**
   * Filled by doOperation from getAccountMailboxIds; its size becomes numTotalAccounts.
   */
  private       HashMap<Account, Mailbox>        mAccountMailboxes;
  /**
   * Set by the constructor to either the store-backed or the in-memory statistics, and written and
   * closed in onClose.
   */
  private       ZEPowerstoreStats                mStatistics = null;
  private static final String                    KEY_HSM_CUSTOM_POLICY = "customHSMPolicy";

  /**
   * Printable form of the effective policy, rebuilt by refreshPolicy and shown in feedback and
   * operation info.
   */
  private String mPolicy;

  public ZEMoveBlobOperation(Account requester,
                             String origin,
                             Provisioning provisioning,
                             StoreAccessorProvider storeAccessorProvider,
                             MailboxManager mailboxManager,
                             ActivityManager activityManager,
                             BlobMoverExceptionReceiver exceptionReceiver,
                             ConfigAccessor configAccessor,
                             PowerstoreProperties powerstoreProperties,
                             StoreAccessor destinationStore,
                             GzipStreamWrapper gzipStreamWrapper)
  {
    super(requester, origin, "ZxPowerstore", OPERATION_NAME, "Move Blobs", provisioning, storeAccessorProvider,
          configAccessor, powerstoreProperties
    );
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mActivityManager = activityManager;
    mExceptionReceiver = exceptionReceiver;
    mGzipStreamWrapper = gzipStreamWrapper;

    try
    {
      // Statistics are tied to the destination volume; any ZxError from the provider or the
      // store-backed class falls back to in-memory counting, so the operation still runs.
      mStatistics = new ZEPowerstoreStatsImpl(storeAccessorProvider.get(destinationStore.getVolumeId()), true);
    }
    catch(ZxError err)
    {
      ZELog.powerstore.warn("Cannot access to Powerstore statistics, use in-memory class.");
      mStatistics = new ZEPowerstoreStatsInMemory();
    }
    // The audit is keyed by this operation's id and is queried by checkOperationState before each
    // mailbox.
    mVolumeSpaceLeftAudit = destinationStore.getVolumeSpaceLeftAudit(getUUId());

    // Must stay after mProvisioning is assigned: refreshPolicy reads it, and a null provisioning
    // would only yield the placeholder policy text.
    refreshPolicy();

    // Passed to the mover in doOperation, so it has to exist before the operation runs.
    mUpdateOperationStats = new MoveBlobOperationStats(this);
  }

  private void refreshPolicy()
  {
    // Add generated policy
    try
    {
      // Combines the local server's policies with the custom policy parameter, which may be null.
      mPolicy = new ZEPowerstoreHSMPolicies(
        mProvisioning.getLocalServer(),
        getCustomPolicy()
      ).toString();
    }
    catch(Exception err)
    {
      // Any failure is reduced to this text, so mPolicy is never null once the constructor has
      // run.
      mPolicy = "Couldn't retrieve policy";
    }
  }


  @Override
  protected String getFeedbackTemplate()
  {
    return sProgressTemplate;
  }

  @Override
  public OperationGroupSet getOperationGroups()
  {
    return new OperationGroupSet(OperationGroup.POWERSTORE, OperationGroup.MOVE, OperationGroup.BLOB);
  }

  @Override
  public boolean mustNotify()
  {
    return true;
  }

  public Notification ntOperationStarted(boolean debugInfo)
  {
    // Same layout as the completion notice, but without duration or stats, and with INFORMATION
    // severity.
    String subject = getCommercialModuleName() + " Notification, " + getDescName() + " started.";
    String text = "This is an automated notification from " + getModuleName() + " about " +
            getDescName() + "." +
            "\n\n" +
            "Operation " + getDescName() + " Started.\n";
    text = text + "\n";
    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    // The log path is added only when the operation writes its own log.
    if(dedicatedLog())
    {
      text += "Operation Log path: " + ZELogWriterOperation.getLogPath(this) + "\n";
    }
    text += "Monitor Command: " + getMonitorCommand() + "\n";
    text = text + "\n";
    text = text + getOperationInfo();
    text = text + "\n";

    if (debugInfo)
    {
      text = text + "- debug info -\n";
      text = text + " -- parameters --\n";
      // Debug mode dumps both the raw parameters and every context attribute, including live
      // counters.
      text = text + TextUtils.dumpMap(getParametersMap());
      text = text + " -- context --\n";
      text = text + TextUtils.dumpMap(getContext().getMap());
    }

    return new ZESimpleNotification(getNotificationGroup(), subject, text, SeverityLevel.INFORMATION,
                                    getUUId().toString(), additionalNotificationEmails()
    );
  }

  public Notification ntOperationCompleted(boolean debugInfo, long completedTime)
  {
    String subject = getCommercialModuleName() + " Notification, " + getDescName() + " completed.";

    String text = "This is an automated notification from " + getModuleName() + " about " +
            getDescName() + "." +
            "\n\n" +
            "Operation " + getDescName() + " Completed.\n";
    text = text + "\n";
    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    // Unlike the start notice, completion includes the elapsed time and the stats block filled
    // from parameters that onClose set.
    text += addDurationInfo(completedTime);
    text = text + "\n";
    text = text + getOperationInfo();
    text = text + notificationText(MOVE_BLOB_TEMPLATE);

    if (debugInfo)
    {
      text = text + "- debug info -\n";
      text = text + "\n";
      text = text + " -- parameters --\n";
      text = text + TextUtils.dumpMap(getParametersMap());
      text = text + "\n";
      text = text + " -- context --\n";
      text = text + TextUtils.dumpMap(getContext().getMap());
    }

    // Severity comes from the parent rather than being fixed, unlike the start notice.
    return new ZESimpleNotification(getNotificationGroup(), subject, text, getOperationCompletedNotificationLevel(),
                                    getUUId().toString(), additionalNotificationEmails()
    );
  }

  public void feedback()
  {
    // Copies the context counters into the map read by the progress template; counters not yet set
    // go in as whatever getAttr returns for a missing key.
    HashMap<String, Object> feedback = new HashMap<String, Object>();
    feedback.put("numTotalAccounts", getContext().getAttr("numTotalAccounts"));
    feedback.put("numCheckedAccounts", getContext().getAttr("numCheckedAccounts"));
    feedback.put("numUpAccounts", getContext().getAttr("numUpAccounts"));

    feedback.put("numMovedBlobs", getContext().getAttr("numMovedBlobs"));
    feedback.put("numCopiedBlobs", getContext().getAttr("numCopiedBlobs"));
    feedback.put("numLinkedBlobs", getContext().getAttr("numLinkedBlobs"));
    feedback.put("numSkippedBlobs", getContext().getAttr("numSkippedBlobs"));
    feedback.put("currentPolicy", mPolicy);

    // The default of 0 covers a missing counter, and going through toString accepts an Integer or
    // a Long stored in the context.
    Long numBytesRead = Long.valueOf(getContext().getAttr("numBytesRead", Integer.valueOf(0)).toString());
    feedback.put("numBytesRead", numBytesRead);
    feedback.put("numMBytesRead", TextUtils.bytesAsDisplayString(numBytesRead));

    Long numBytesWritten = Long.valueOf(getContext().getAttr("numBytesWritten", Integer.valueOf(0)).toString());
    feedback.put("numBytesWritten", numBytesWritten);
    feedback.put("numMBytesWritten", TextUtils.bytesAsDisplayString(numBytesWritten));

    // Saved bytes are read minus written: reading 10,000,000 bytes and writing 6,000,000 reports
    // 4,000,000 saved.
    Long bytesSaved = (numBytesRead - numBytesWritten);
    feedback.put("numBytesSaved", bytesSaved);
    feedback.put("numMBytesSaved", TextUtils.bytesAsDisplayString(bytesSaved));

    feedback.put("currentAccount", getContext().getAttr("currentAccount"));

    this.setFeedback(feedback);
  }

  public void doOperation()
    throws OperationBlockingError
  {
    ZELog.powerstore.info(this, "Operation Started");
    getContext().setAttr("notificationMails", additionalNotificationEmails());

    // On Network Edition the operation stops before building the mover unless HSM has been enabled
    // there.
    if(mConfigAccessor.isNetwork() && !mPowerstoreProperties.isHSMEnabledOnNE())
    {
      String warn = "The operation was interrupted because " + ModuleName.POWERSTORE.getCommercialName() + " must be enabled before being used on Zimbra Network Edition. "
          + "See http://docs.example/wiki/ZxPowerstore:_Hierarchical_Storage_Management#Running_ZxPowerstore_on_Zimbra_Network_Edition for more informations.";
      ZELog.powerstore.crit(this, warn);
      throw new PowerstoreOperationStoppedOnNEError(this);
    }

    try
    {
      String customPolicy = getCustomPolicy();

      HSMBlobMover mover;
      try
      {
        // Building the mover can fail with a ZxError; it is wrapped as a blocking error with the
        // original cause kept.
        mover = new HSMBlobMover(
          mMailboxManager,
          mProvisioning,
          mActivityManager,
          getContext(),
          customPolicy,
          mExceptionReceiver,
          mStoreAccessorProvider,
          mVolumeSpaceLeftAudit,
          mUpdateOperationStats,
          mGzipStreamWrapper
        );
      }
      catch (ZxError ex)
      {
        OperationBlockingError newEx = new OperationBlockingError(this);
        newEx.initCause(ex);
        throw newEx; // this operation will block on error
      }

      // Checked before listing accounts, so a stop request or low free space aborts before any
      // mailbox is touched.
      checkOperationState();

      mAccountMailboxes = getAccountMailboxIds();
      // Feedback is refreshed right after the total is known, so progress shows the account count
      // before the first mailbox.
      getContext().setAttr("numTotalAccounts", mAccountMailboxes.size());
      feedback();

      for (Account account : mAccountMailboxes.keySet())
      {
        // Checked again per account, so a stop or lack of space takes effect between mailboxes,
        // not within one.
        checkOperationState();
        Mailbox mbox = mAccountMailboxes.get(account);
        ZELog.powerstore.info("Processing mailbox: " + mbox.getId() + " for account: " + account.getId());
        // Applies the policy to the mailbox's regular items; counters are updated by the mover
        // through the shared context.
        mover.applyHSM(mbox);
        // The second pass, with the flag set, covers the dumpster only on Zimbra 7 or later.
        if(ZimbraVersion.current.isAtLeast(7))
        {
          ZELog.powerstore.info("Processing dumpster mailbox: " + mbox.getId() + " for account: " + account.getId());
          mover.applyHSM(mbox, true);
        }
        // Both counters grow together here, one step per processed mailbox.
        getContext().inc("numUpAccounts");
        getContext().inc("numCheckedAccounts");
        getContext().setAttr("currentAccount", account.getName());
      }
    }
    catch (ZimbraException ex)
    {
      // Zimbra failures become blocking errors with the cause attached.
      OperationBlockingError newEx = new OperationBlockingError(this);
      newEx.initCause(ex);
      throw newEx; // this operation will block on error
    }
    catch (OperationBlockingError ex)
    {
      // Rethrown as is, so blocking errors are not wrapped a second time.
      throw ex;
    }
    catch (Exception ex)
    {
      // Any other exception, including errors from checkOperationState that are not
      // OperationBlockingError, ends up wrapped the same way.
      OperationBlockingError newEx = new OperationBlockingError(this);
      newEx.initCause(ex);
      throw newEx; // this operation will block on error
    }
  }

  public String getOperationInfo()
  {
    String info = super.getOperationInfo();
    info = info + "Policy: " + mPolicy + "\n";
    // A null parameter is reported as "No custom policy set" rather than printed.
    if (getCustomPolicy() != null)
    {
      info = info + "Custom Policy: " + getCustomPolicy() + "\n";
    }
    else
    {
      info = info + "Custom Policy: No custom policy set\n";
    }

    Set<String> additionalNotifications = additionalNotificationEmails();
    // The line appears only when a non-empty set of extra addresses exists.
    if(additionalNotifications != null && additionalNotifications.size() != 0)
    {
      info = info + "Additional notifications: " + StringUtils.join(additionalNotifications, ", ") + "\n";
    }
    info = info + "\n";
    return info;
  }

  protected String getCustomPolicy()
  {
    // Returns the raw parameter cast to String; null means no custom policy.
    return (String)getParameter(KEY_HSM_CUSTOM_POLICY);
  }

  public void setCustomPolicy(String customPolicy)
  {
    setParameter(KEY_HSM_CUSTOM_POLICY, customPolicy);
    // Rebuilds mPolicy so that feedback and operation info show the new policy at once.
    refreshPolicy();
  }

  public void onClose(int outcome)
  {
    // outcome: 0 = success, 1 = failure, 2 = interrupted
    switch (outcome)
    {
      case 0:
      {
        // Missing counters read as 0, so a run that moved nothing still records zero totals.
        long bytesRead = Long.valueOf(getContext().getAttr("numBytesRead", Integer.valueOf(0)).toString());
        long bytesWritten = Long.valueOf(getContext().getAttr("numBytesWritten", Integer.valueOf(0)).toString());
        int movedBlobs = Integer.valueOf(getContext().getAttr("numMovedBlobs", Integer.valueOf(0)).toString());
        if (mStatistics != null)
        {
          try
          {
            // A ZxError while recording the used policies is swallowed, so the byte and blob
            // counts below are still registered.
            mStatistics.registerLastPolicies(getContext().getAttr("usedPolicies").toString());
          } catch(ZxError err) {}
          mStatistics.registerWritten(bytesWritten);
          mStatistics.registerRead(bytesRead);
          mStatistics.registerMoved(movedBlobs);
          // Closing on success uses no status argument, unlike the other outcomes; failures on
          // close are ignored.
          try { mStatistics.close(); } catch(Exception err) {}
        }
        // translate stats into notification params
        this.setParameter("numMovedBlobs", getContext().getAttr("numMovedBlobs"));
        // These parameters feed MOVE_BLOB_TEMPLATE in the completion notification; saved is read
        // minus written, as in feedback.
        this.setParameter("numLinkedBlobs", getContext().getAttr("numLinkedBlobs"));
        this.setParameter("numSkippedBlobs", getContext().getAttr("numSkippedBlobs"));
        this.setParameter("numMBytesRead", TextUtils.bytesAsDisplayString(bytesRead));
        this.setParameter("numMBytesWritten", TextUtils.bytesAsDisplayString(bytesWritten));
        this.setParameter("numMBytesSaved", TextUtils.bytesAsDisplayString(bytesRead - bytesWritten));
      } break;
      case 1:
        // Failure closes the statistics with the FAILED status and ignores errors raised while
        // closing.
        if (mStatistics != null)
          try { mStatistics.close(ZEPowerstoreStatsImpl.FAILED); } catch(Exception err) {}
        break;
      case 2:
        // Interruption closes with the INTERRUPTED status, again ignoring errors on close.
        if (mStatistics != null)
          try { mStatistics.close(ZEPowerstoreStatsImpl.INTERRUPTED); } catch(Exception err) {}
        break;
      default:
        // Any other outcome code closes with NONE.
        if (mStatistics != null)
          try { mStatistics.close(ZEPowerstoreStatsImpl.NONE); } catch(Exception err) {}
    }
  }

  public void checkOperationState()
    throws OperationStoppedError
  {
    // A user stop is checked before free space, so a stopped operation reports the stop rather
    // than a space error.
    if(isOperationStopped())
    {
      throw new StoppedByUserError(this);
    }

    try
    {
      mVolumeSpaceLeftAudit.checkSpaceLeft();
    }
    catch (UnavailableFreeSpaceError error)
    {
      // Logs the current free space and the configured threshold, both in MB, and then rethrows
      // the same error so the caller aborts.
      ZELog.powerstore.crit("Free space is under the threshold. Available Disk Space: " +
          mVolumeSpaceLeftAudit.getCurrentFreeSpace() + " MB. Threshold: " + mPowerstoreProperties.getSpaceThreshold() + " MB.");
      throw error;
    }
  }
}
