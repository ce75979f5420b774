/*
 * Moves every blob from one store volume to another as a long-running operation. doOperation first
 * refuses to run on Network Edition unless HSM is enabled there. It then checks stop and
 * free-space state, builds an HSMVolumeMover and runs its moveBlobs over the source and
 * destination. The counters the run leaves in the context are turned into feedback and a
 * completion notification. One free-space audit is bound to the destination volume in the
 * constructor. It is shared by checkOperationState and the mover.
 */
package com.jalretia.op.powerstore;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.OperationStoppedError;
import com.jalretia.lib.Error.PowerstoreOperationStoppedOnNEError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.Error.UnavailableFreeSpaceError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.powerstore.StoreAccessor;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.VolumeSpaceLeftAudit;
import com.jalretia.powerstore.hsm.BlobMoverExceptionReceiver;
import com.jalretia.powerstore.hsm.HSMVolumeMover;
import com.jalretia.powerstore.properties.PowerstoreProperties;
import com.jalretia.utils.TextUtils;

import java.util.HashMap;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

public class ZEMoveVolumeBlobsOperation extends ZEHSMOperation
{
  public static final String OPERATION_NAME = "MoveVolumeBlobs";

  /**
   * Progress text for feedback. Each ${0,name} placeholder names a key of the map that feedback()
   * builds, such as numMovedBlobs or numMBytesRead.
   */
  public static final String sProgressTemplate =
      " -- \n" +
      " Checked Mailboxes:  ${0,numCheckedMailbox}\n" +
      " Moved Blobs:        ${0,numMovedBlobs}\n" +
      " Copied Blobs:       ${0,numCopiedBlobs}\n" +
      " Linked Blobs:       ${0,numLinkedBlobs}\n" +
      " Skipped Blobs:      ${0,numSkippedBlobs}\n" +
      " Total MB Read:      ${0,numMBytesRead}\n" +
      " Total MB Written:   ${0,numMBytesWritten}\n" +
      " Total MB Saved:     ${0,numMBytesSaved}\n";

  /**
   * Statistics block placed in the completion notification through notificationText. Unlike the
   * progress template, it has no copied-blobs row.
   */
  private static final String MOVE_BLOB_TEMPLATE =
      "- stats -\n" +
          "               involved mailboxes : ${0,numCheckedMailbox}\n" +
          "                      moved items : ${0,numMovedBlobs}\n" +
          "                     linked items : ${0,numLinkedBlobs}\n" +
          "                    skipped items : ${0,numSkippedBlobs}\n" +
          "                      mbytes read : ${0,numMBytesRead}\n" +
          "                   mbytes written : ${0,numMBytesWritten}\n" +
          "                     mbytes saved : ${0,numMBytesSaved}\n";

  private final StoreAccessor mSourceVolume;
  private final StoreAccessor mDestinationVolume;
  private final MailboxManager mMailboxManager;
  private final ActivityManager mActivityManager;
  private final BlobMoverExceptionReceiver mBlobMoverExceptionReceiver;
  private final GzipStreamWrapper mGzipStreamWrapper;
  private final VolumeSpaceLeftAudit mVolumeSpaceLeftAudit;

  public ZEMoveVolumeBlobsOperation(
      Account requester,
      String origin,
      Provisioning provisioning,
      StoreAccessorProvider storeAccessorProvider,
      ConfigAccessor configAccessor,
      PowerstoreProperties powerstoreProperties,
      StoreAccessor sourceVolume,
      StoreAccessor destinationVolume,
      MailboxManager directoryHandler,
      ActivityManager activityManager,
      BlobMoverExceptionReceiver blobMoverExceptionReceiver,
      GzipStreamWrapper gzipStreamWrapper)
  {
    super(
        requester,
        origin,
        "ZxPowerstore",
        OPERATION_NAME,
        "Moving all volume blobs",
        provisioning,
        storeAccessorProvider,
        configAccessor,
        powerstoreProperties);

    mSourceVolume = sourceVolume;
    mDestinationVolume = destinationVolume;
    mMailboxManager = directoryHandler;
    mActivityManager = activityManager;
    mBlobMoverExceptionReceiver = blobMoverExceptionReceiver;
    mGzipStreamWrapper = gzipStreamWrapper;
    // The audit is keyed by this operation's UUID, which is available here because super(...) has
    // already run. The same audit instance is later passed to the mover and polled by
    // checkOperationState.
    mVolumeSpaceLeftAudit = mDestinationVolume.getVolumeSpaceLeftAudit(getUUId());
  }

  @Override
  protected String getFeedbackTemplate()
  {
    return sProgressTemplate;
  }

  @Override
  public OperationGroupSet getOperationGroups()
  {
    return new OperationGroupSet(OperationGroup.POWERSTORE, OperationGroup.MOVE, OperationGroup.BLOB, OperationGroup.VOLUME);
  }

  @Override
  public boolean mustNotify()
  {
    return true;
  }

  @Override
  public boolean dedicatedLog()
  {
    return true;
  }

  /**
   * Copies the mailbox and blob counters from the context and derives the display sizes.
   */
  @Override
  public void feedback()
  {
    HashMap<String, Object> feedback = new HashMap<String, Object>();
    feedback.put("numCheckedMailbox", getContext().getAttr("numCheckedMailbox"));
    feedback.put("numMovedBlobs", getContext().getAttr("numMovedBlobs"));
    feedback.put("numCopiedBlobs", getContext().getAttr("numCopiedBlobs"));
    feedback.put("numLinkedBlobs", getContext().getAttr("numLinkedBlobs"));

    // The value is parsed through toString(), so the context may hold an Integer or a Long. A
    // missing counter defaults to 0.
    Long numBytesRead = Long.valueOf(getContext().getAttr("numBytesRead", Integer.valueOf(0)).toString());
    feedback.put("numBytesRead", numBytesRead);
    feedback.put("numMBytesRead", TextUtils.bytesAsDisplayString(numBytesRead));

    Long numBytesWritten = Long.valueOf(getContext().getAttr("numBytesWritten", Integer.valueOf(0)).toString());
    feedback.put("numBytesWritten", numBytesWritten);
    feedback.put("numMBytesWritten", TextUtils.bytesAsDisplayString(numBytesWritten));

    // Saved bytes are read minus written. For example, 10,000,000 read and 6,000,000 written gives
    // 4,000,000 saved. The result is negative when more is written than read.
    Long bytesSaved = numBytesRead - numBytesWritten;
    feedback.put("numBytesSaved", bytesSaved);
    feedback.put("numMBytesSaved", TextUtils.bytesAsDisplayString(bytesSaved));

    setFeedback(feedback);
  }

  /**
   * Builds the completion notification from a subject line, host and log path, duration, operation
   * info and the statistics block. When debugInfo is true, dumps of the parameters and the context
   * are appended. The body always ends with the warning about removing the volume.
   */
  @Override
  public Notification ntOperationCompleted(boolean debugInfo, long completedTime)
  {
    String subject = getCommercialModuleName() + " Notification, " + getDescName() + " completed.";

    String text =
        "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n" +
            "\n" +
            "Operation " + getDescName() + " Completed.\n";

    text += "\n";
    text += "Operation Id: " + this.getUUId().toString() + "\n";
    text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    text += "Operation Log path: " + ZELogWriterOperation.getLogPath(this) + "\n";

    text += addDurationInfo(completedTime);
    text += "\n";
    text += getOperationInfo();
    text += "\n";
    text += notificationText(MOVE_BLOB_TEMPLATE);

    if(debugInfo)
    {
      text += "- debug info -\n";
      text += "\n";
      text += " -- parameters --\n";
      text += TextUtils.dumpMap(getParametersMap());
      text += "\n";
      text += " -- context --\n";
      text += TextUtils.dumpMap(getContext().getMap());
    }

    text += "\nWarning: before physically removing the volume make sure to check that files all have been moved and that the appropriate directory is empty.";

    return new ZESimpleNotification(getNotificationGroup(), subject, text, getOperationCompletedNotificationLevel(), this.getUUId().toString(), additionalNotificationEmails());

  }

  /**
   * The Network Edition check sits before the try, so its error is thrown as is and never wrapped.
   * Inside the try, a ZimbraException or any other exception is wrapped in an
   * OperationBlockingError with the original as its cause. An OperationBlockingError is rethrown
   * after being tied to this operation.
   */
  @Override
  public void doOperation() throws OperationBlockingError
  {
    ZELog.powerstore.info(this, "Operation Started");

    getContext().setAttr("notificationMails", additionalNotificationEmails());

    if(mConfigAccessor.isNetwork() && !mPowerstoreProperties.isHSMEnabledOnNE()){
      String warn = "The operation was interrupted because " + ModuleName.POWERSTORE.getCommercialName()+ " must be enabled before being used on Zimbra Network Edition. See http://docs.example/wiki/ZxPowerstore:_Hierarchical_Storage_Management#Running_ZxPowerstore_on_Zimbra_Network_Edition for more informations.";
      ZELog.powerstore.crit(this,warn);
      throw new PowerstoreOperationStoppedOnNEError(this);

    }
    try
    {
      // Stops early if the user stopped the operation or free space on the destination is already
      // below the threshold.
      checkOperationState();

      HSMVolumeMover mover = new HSMVolumeMover(this, mActivityManager, mStoreAccessorProvider,
              mVolumeSpaceLeftAudit, mMailboxManager, mBlobMoverExceptionReceiver, mGzipStreamWrapper);
      mover.moveBlobs(mSourceVolume, mDestinationVolume);

      // A second moveBlobs pass, with the extra true argument, runs only on Zimbra 7 or later.
      if(ZimbraVersion.current.isAtLeast(7))
      {
        mover.moveBlobs(mSourceVolume, mDestinationVolume, true);
      }

      // feedback() runs first so that the logged notification shows the final counters. The debug
      // dumps are left out of the logged text by passing false.
      feedback();
      ZELog.powerstore.info(this, "HSM Volume move finished:\n"+ntOperationCompleted(false, System.currentTimeMillis()).notificationText());
    }
    catch (ZimbraException ex)
    {
      OperationBlockingError newEx = new OperationBlockingError(this);
      newEx.initCause(ex);
      throw newEx;
    }
    catch (OperationBlockingError ex)
    {
      ex.setOperation(this);
      throw ex;
    }
    catch (Exception ex)
    {
      OperationBlockingError newEx = new OperationBlockingError(this);
      newEx.initCause(ex);
      throw newEx;
    }
  }

  /**
   * Extends the inherited info with both volume names and any extra notification addresses. A null
   * or empty address set adds no line.
   */
  @Override
  public String getOperationInfo()
  {
    String text = super.getOperationInfo();

    text += "Source volume: " + mSourceVolume.getVolumeName() + "\n";
    text += "Destination volume: " + mDestinationVolume.getVolumeName() + "\n";

    Set<String> additionalNotifications = additionalNotificationEmails();
    if(additionalNotifications != null && additionalNotifications.size() != 0)
    {
      text += "Additional notifications: " + StringUtils.join(additionalNotifications, ", ") + "\n";
    }
    text += "\n";
    return text;
  }

    /**
     * The stop request is checked before disk space, so a stopped operation reports
     * StoppedByUserError even when space is also low. Free space is refreshed before it is
     * compared.
     */
    @Override
    public void checkOperationState() throws OperationStoppedError
    {
        if (isOperationStopped()) {
            throw new StoppedByUserError(this);
        }
        try {
            mVolumeSpaceLeftAudit.updateCurrentFreeSpace();
            mVolumeSpaceLeftAudit.checkSpaceLeft();
        }
        catch (UnavailableFreeSpaceError ex)
        {
            // Logs the current free space and the configured threshold, both in MB, then rethrows
            // the same error.
            ZELog.powerstore.crit("Free space is under the threshold. Available Disk Space: " + mVolumeSpaceLeftAudit.getCurrentFreeSpace()+" MB. Threshold: " + mPowerstoreProperties.getSpaceThreshold() + " MB.");
            throw ex;
        }
  }
}
