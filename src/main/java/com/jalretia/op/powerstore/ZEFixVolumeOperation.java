/*
 * Checks store volumes one by one and raises a critical alert when any are recorded as broken.
 * doOperation reads all volumes, skips those not named in the optional filter and index volumes,
 * and passes each remaining one to a ZEPowerstoreFixVolume checker built with this operation.
 * Counters live in the shared operation context and feed both the progress feedback and the
 * completion notification. addBrokenVolume is the only place entries reach mBrokenVolumes, and
 * that list decides both the alert and the mHasErrors flag read by mustNotify.
 */
package com.jalretia.op.powerstore;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.notification.ZENotifier;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.ZEPowerstoreFixVolume;
import com.jalretia.powerstore.properties.PowerstoreProperties;
import com.jalretia.utils.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.exceptions.ZimbraException;

public class ZEFixVolumeOperation extends ZEHSMOperation
{
  /**
   * Progress text returned by getFeedbackTemplate; each ${0,name} placeholder names a key in the
   * feedback map or context.
   */
  public static final String sProgressTemplate =
    " -- \n" +
    " Checked Volumes:    ${0,numCheckedVolumes}\n" +
    " Checked Files:      ${0,numCheckedFiles}\n" +
    " Moved Files:        ${0,numMovedFiles}";

  public static final String OPERATION_NAME = "FixVolume";
  /**
   * Statistics block appended to the completion notification through notificationText.
   */
  private static final String CHECK_STORES_TEMPLATE =
      "- stats -\n" +
      "                  checked volumes : ${0,numCheckedVolumes}\n" +
      "                    checked files : ${0,numCheckedFiles}\n" +
      "                      moved files : ${0,numMovedFiles}\n";

  private final Provisioning mProvisioning;
  private final ZENotifier   mZeNotifier;
  /**
   * Only stored and exposed here; it must be set before the run if any reader depends on it.
   */
  private boolean mFixFiles = false;
  /**
   * When null every volume is handled; otherwise only volumes whose name is in the list, so an
   * empty list handles none.
   */
  private List<String> mVolumesToHandle = null;
  private List<StoreVolume> mBrokenVolumes = new ArrayList<StoreVolume>();
  /**
   * Starts true and is recomputed only at the end of doOperation, so a run that stops before that
   * point keeps the value true.
   */
  private boolean mHasErrors = true;
  private boolean mDryRun = false;

  public ZEFixVolumeOperation(
    Account requester,
    String origin,
    Provisioning provisioning,
    StoreAccessorProvider storeAccessorProvider,
    ConfigAccessor configAccessor,
    PowerstoreProperties powerstoreProperties,
    MailboxManager mailboxManager,
    ZENotifier zeNotifier
  ) {
    super(requester, origin, "ZxPowerstore", OPERATION_NAME, OPERATION_NAME, provisioning, storeAccessorProvider, configAccessor, powerstoreProperties);
    mProvisioning  = provisioning;
    mZeNotifier   = zeNotifier;
    // The total mailbox count is best effort: a ZimbraException leaves numTotalMailboxes unset,
    // and construction still succeeds.
    try
    {
      int numTotalMailboxes = mailboxManager.getMailboxCount();
      getContext().setAttr("numTotalMailboxes", numTotalMailboxes);
    }
    catch(ZimbraException ex ) {}
  }

  public void setFixFiles(boolean fixFiles)
  {
    mFixFiles = fixFiles;
  }

  public boolean getFixFiles()
  {
    return mFixFiles;
  }

  public void setVolumesToHandle(List<String> volumes)
  {
    mVolumesToHandle = volumes;
  }

  @Override
  protected String getFeedbackTemplate()
  {
    return sProgressTemplate;
  }

  @Override
  public OperationGroupSet getOperationGroups()
  {
    return new OperationGroupSet(OperationGroup.POWERSTORE, OperationGroup.FIX);
  }

  @Override
  public boolean mustNotify()
  {
    // A completion notification is wanted only when the run finished and broken volumes were
    // found.
    return mHasErrors && isCompleted();
  }

  @Override
  public boolean dedicatedLog()
  {
    return true;
  }

  @Override
  public SeverityLevel getDedicatedLogLevel() {return SeverityLevel.WARNING;}

  public void setDryRun(boolean dryRun) {mDryRun = dryRun;}

  public boolean isDryRun() {return mDryRun;}

  @Override
  public Notification ntOperationCompleted(boolean debugInfo, long completedTime)
  {
    String subject = getCommercialModuleName() + " Notification, " + getDescName() + " completed.";

    String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n" +
                  "Operation " + getDescName() + " Completed.\n";

    text += "\n";

    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    text += "Operation Log path: " + ZELogWriterOperation.getLogPath(this) + "\n";

    text += "\n";
    text += getOperationInfo();
    text += "\n";
    // Appends the checked-volume, checked-file and moved-file counters from CHECK_STORES_TEMPLATE.
    text += notificationText(CHECK_STORES_TEMPLATE);

    // Debug mode appends raw dumps of the operation parameters and the whole context map.
    if ( debugInfo )
    {
      text += "- debug info -\n";
      text += "\n";
      text += " -- parameters --\n";
      text += TextUtils.dumpMap(getParametersMap());
      text += "\n";
      text += " -- context --\n";
      text += TextUtils.dumpMap(getContext().getMap());
    }

    return new ZESimpleNotification(getNotificationGroup(), subject, text, getOperationCompletedNotificationLevel(), getUUId().toString(), additionalNotificationEmails());
  }

  @Override
  public void feedback()
  {
    // Only the two checked counters are copied into the feedback map.
    final HashMap<String, Object> feedback = new HashMap<String, Object>();
    feedback.put("numCheckedVolumes", getContext().getAttr("numCheckedVolumes"));
    feedback.put("numCheckedFiles", getContext().getAttr("numCheckedFiles"));
    setFeedback(feedback);
  }

  @Override
  protected void doOperation() throws OperationBlockingError
  {
    ZELog.powerstore.debug(this, "Checking Volume Started");

    // The volume list is read fresh here, not taken from the base class map built at construction.
    List<StoreVolume> volumes = StoreVolume.getAll();
    ZEPowerstoreFixVolume checker = new ZEPowerstoreFixVolume(this);

    // Additional notification addresses are also recorded in the context.
    getContext().setAttr("notificationMails", additionalNotificationEmails());

    for(StoreVolume volume : volumes)
    {
      if( mVolumesToHandle != null && ! mVolumesToHandle.contains(volume.getName()) )
      {
        continue;
      }

      // type 10 is an index volume
      if ( volume.getType() == 10 )
      {
        ZELog.powerstore.debug(this, "Skipping index volume " + volume.getId() + "...");
        continue;
      }
      // Counted only after both filters, so skipped and index volumes never raise
      // numCheckedVolumes.
      getContext().inc("numCheckedVolumes");
      ZELog.powerstore.debug(this, "Checking volume: " + volume.getId() + " - " + volume.getName());
      checker.doCheck(volume);
      // Feedback is refreshed after each volume, so progress advances one volume at a time.
      feedback();
    }
    ZELog.powerstore.debug(this, "Checking Volume Finished");

    // The broken-volume alert goes straight to the notifier with CRITICAL severity and an empty
    // set of extra recipients, separate from the completion notification.
    if( !mBrokenVolumes.isEmpty() )
    {
      String text = "";
      text += "The following volumes appears to be affected by the Example Mail Platform bug #66.\n\n";
      for( StoreVolume volume : mBrokenVolumes )
      {
        text += "\t" + volume.getName() + "\n";
      }
      text += "\n" +
              "For more information about this bug, please visit <a href=\"http://bugs.example/show_bug.cgi?id=66\" target=\"_blank\">http://bugs.example/show_bug.cgi?id=66</a>.\n"+
              "If you wish to run the volume fix procedure, please execute the following command:\n\n"+
              "\tzxsuite powerstore doFixVolumes start_fix\n\n" +
              "This will reset the affected volume properties to default and will move any misplaced BLOB to the appropriate directory.";
      final Notification notification = new ZESimpleNotification(
        NotificationGroup.POWERSTORE,
        "Volume Health Information",
        text,
        SeverityLevel.CRITICAL,
        getUUId().toString(),
        Collections.<String>emptySet()
      );
      mZeNotifier.notify(notification);
    }
    // For example, two broken volumes give true, so mustNotify returns true once the operation is
    // completed.
    mHasErrors = !mBrokenVolumes.isEmpty();
  }

  public void addBrokenVolume(StoreVolume volume)
  {
    // No duplicate check is done, so a volume added twice is listed twice in the alert.
    mBrokenVolumes.add(volume);
  }
}
