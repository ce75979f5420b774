/*
 * Deduplicates blobs on the chosen store volumes by collecting the blobs of every account's
 * mailbox into an HSMBlobDeduplicator and running it once over the lot. Callers set the volume
 * name list and the dry-run flag as operation parameters before doOperation runs. doOperation
 * refuses to run on a network install unless HSM is enabled there, resolves the names to volume
 * ids, and rethrows any failure as an OperationBlockingError. The deduplicator is given the same
 * context object that feedback() and the notifications read their counters from.
 */
package com.jalretia.op.powerstore;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.PowerstoreOperationStoppedOnNEError;
import com.jalretia.lib.Error.UnknownVolumeError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.hsm.HSMBlobDeduplicator;
import com.jalretia.powerstore.properties.PowerstoreProperties;
import com.jalretia.utils.TextUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.exceptions.ZimbraException;

public class ZEDeduplicateOperation extends ZEHSMOperation
{
  /**
   * Parameter keys; because the settings are stored as parameters, they also appear in the
   * parameter dump of the debug sections.
   */
  private static final String KEY_VOLUME_NAME_LIST = "volumeNameList";
  private static final String KEY_DRYRUN = "dryrun";

  public static final String OPERATION_NAME = "Deduplicate";

  /**
   * Progress template; pass, passNum and the counters come from the context through feedback(),
   * and numMBytesSaved is the display form of numBytesSaved.
   */
  public static final String sProgressTemplate =
      " -- \n"+
      " Current Pass (Digest Prefix):  ${0,pass}/${0,passNum}\n" +
      " Checked Mailboxes:             ${0,numCheckedAccounts}/${0,numTotalAccounts}\n" +
      " Deduplicated/duplicated Blobs: ${0,numDeDuplicatedBlobs}/${0,numDuplicatedBlobs}\n" +
      " Already Deduplicated Blobs:    ${0,numAlreadyLinkedBlobs}\n" +
      " Skipped Blobs:                 ${0,numSkippedBlobs}\n" +
      " Invalid Digests:               ${0,numBadDigestBlobs}\n" +
      " Total Space Saved:             ${0,numMBytesSaved}\n";


  /**
   * Completion statistics; the "bytes saved" line is filled with the display string
   * numMBytesSaved, not the raw byte count.
   */
  private static final String DEDUPLICATE_TEMPLATE =
      "- stats -\n" +
      "         total duplicated blobs: ${0,numDuplicatedBlobs}\n" +
      "                   linked blobs: ${0,numDeDuplicatedBlobs}\n" +
      "           already linked blobs: ${0,numAlreadyLinkedBlobs}\n" +
      "                  skipped blobs: ${0,numSkippedBlobs}\n" +
      "                invalid digests: ${0,numBadDigestBlobs}\n" +
      "                    bytes saved: ${0,numMBytesSaved}\n";

  public ZEDeduplicateOperation(
      Account requester,
      String origin,
      Provisioning provisioning,
      StoreAccessorProvider storeAccessorProvider,
      ConfigAccessor configAccessor,
      PowerstoreProperties powerstoreProperties
  )
  {
    super(
        requester,
        origin,
        "ZxPowerstore",
        OPERATION_NAME,
        OPERATION_NAME,
        provisioning,
        storeAccessorProvider,
        configAccessor,
        powerstoreProperties
    );
  }


  @Override
  protected String getFeedbackTemplate()
  {
    return sProgressTemplate;
  }

  @Override
  public OperationGroupSet getOperationGroups() {
    return new OperationGroupSet(
      OperationGroup.POWERSTORE,
      OperationGroup.DEDUPLICATE
    );
  }

  /**
   * Uses the same keys as the progress template. numBytesSaved is read with a default of 0 and
   * parsed through its string form, so either an Integer or a Long stored in the context becomes a
   * Long before TextUtils.bytesAsDisplayString formats it.
   */
  @Override
  public void feedback()
  {
    HashMap<String, Object> feedback = new HashMap<String, Object>();
    feedback.put( "numTotalAccounts",      getContext().getAttr("numTotalAccounts") );
    feedback.put( "numCheckedAccounts",    getContext().getAttr("numCheckedAccounts") );
    feedback.put( "numDeDuplicatedBlobs",  getContext().getAttr("numDeDuplicatedBlobs") );
    feedback.put( "numDuplicatedBlobs",    getContext().getAttr("numDuplicatedBlobs") );
    feedback.put( "numAlreadyLinkedBlobs", getContext().getAttr("numAlreadyLinkedBlobs") );
    feedback.put( "numBadDigestBlobs",     getContext().getAttr("numBadDigestBlobs") );
    feedback.put( "numSkippedBlobs",       getContext().getAttr("numSkippedBlobs") );
    feedback.put( "pass",                  getContext().getAttr("pass") );
    feedback.put( "passNum",               getContext().getAttr("passNum") );

    Long numBytesSaved = Long.valueOf( getContext().getAttr("numBytesSaved", 0).toString() );
    if( numBytesSaved != null )
    {
      feedback.put( "numBytesSaved", numBytesSaved );
      feedback.put( "numMBytesSaved", TextUtils.bytesAsDisplayString( numBytesSaved ) );
    }

    setFeedback(feedback);
  }

  /**
   * Start notice: id and host, the log path only when dedicatedLog() is true, the monitor command
   * and the operation info, plus parameter and context dumps when debugInfo is set. Its level
   * comes from getOperationCompletedNotificationLevel.
   */
  @Override
  public Notification ntOperationStarted( boolean debugInfo )
  {
    String subject = getCommercialModuleName() + " Notification, " + getDescName() + " started.";

    String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n"
        + "Operation " + getDescName() + " Started.\n";

    text += "\n";
    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";

    if( dedicatedLog() )
    {
      text += "Operation Log path: " + ZELogWriterOperation.getLogPath( this ) + "\n";
    }

    text += "Monitor Command: " + getMonitorCommand() + "\n";

    text += "\n";
    text += getOperationInfo();
    text += "\n";

    if( debugInfo )
    {
      text += "- debug info -\n";

      text += " -- parameters --\n";
      text += TextUtils.dumpMap( getParametersMap() );

      text += " -- context --\n";
      text += TextUtils.dumpMap( getContext().getMap() );
    }

    return new ZESimpleNotification(
        getNotificationGroup(),
        subject,
        text,
        getOperationCompletedNotificationLevel(),
        getUUId().toString(),
        additionalNotificationEmails()
    );
  }

  /**
   * Unlike the start notice, this one carries the filled statistics template and always uses
   * INFORMATION level. doOperation also calls it with debugInfo false, only to log the same text.
   */
  @Override
  public Notification ntOperationCompleted( boolean debugInfo, long completedTime )
  {
    String subject = getCommercialModuleName() + " Notification, " + getDescName() + " completed.";

    String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n"
        + "Operation " + getDescName() + " Completed.\n";

    text += "\n";
    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";

    text += "\n";
    text += getOperationInfo();
    text += notificationText( DEDUPLICATE_TEMPLATE );

    if( debugInfo )
    {
      text += "- debug info -\n";

      text += "\n";
      text += " -- parameters --\n";
      text += TextUtils.dumpMap( getParametersMap() );

      text += "\n";
      text += " -- context --\n";
      text += TextUtils.dumpMap( getContext().getMap() );
    }

    return new ZESimpleNotification(
        getNotificationGroup(),
        subject,
        text,
        SeverityLevel.INFORMATION,
        getUUId().toString(),
        additionalNotificationEmails()
    );
  }

  /**
   * Stored as a parameter; doOperation iterates this list, so it must be set before the run.
   */
  public void setVolumeNameList( List<String> volumeNameList )
  {
    setParameter( KEY_VOLUME_NAME_LIST, volumeNameList );
  }

  public List<String> getVolumeNameList()
  {
    return (List<String>)getParameter( KEY_VOLUME_NAME_LIST );
  }

  /**
   * Stored as a parameter and read back by dryrun(), which doOperation passes to the deduplicator.
   */
  public void setDryrun(boolean dryrun )
  {
    setParameter( KEY_DRYRUN, dryrun );
  }

  /**
   * Reads back the flag stored by setDryrun and unboxes it.
   */
  public boolean dryrun() { return (Boolean)getParameter(KEY_DRYRUN); }

  @Override
  public boolean mustNotify()
  {
    return true;
  }

  @Override
  public void doOperation() throws OperationBlockingError
  {
    ZELog.powerstore.info(this, "Operation Started");

    getContext().setAttr("notificationMails", additionalNotificationEmails() );

    // This guard runs before any state check or volume lookup: on a network install where HSM is
    // not enabled, it logs a critical message and stops with a dedicated error.
    if (mConfigAccessor.isNetwork() && !mPowerstoreProperties.isHSMEnabledOnNE())
    {
      String warn = "The operation was interrupted because " + ModuleName.POWERSTORE.getCommercialName()
          + " must be enabled before being used on Zimbra Network Edition."
          + " See http://wiki.vendor.example/wiki/Hierarchical_Storage_Management"
          + "#Running_on_Zimbra_Network_Edition for more informations.";
      ZELog.powerstore.crit(this, warn);
      throw new PowerstoreOperationStoppedOnNEError(this);
    }

    try
    {
      checkOperationState();

      // All names are resolved before any work starts; the first unknown name aborts the whole run
      // with UnknownVolumeError wrapped in an OperationBlockingError.
      List<String> volumeIdList = new LinkedList<String>();
      for(String name : getVolumeNameList())
      {
        StoreVolume vol = StoreVolume.getVolumeByName(name);
        if(vol==null)
        {
          throw new OperationBlockingError(this, new UnknownVolumeError(name));
        }
        volumeIdList.add(vol.getId());
      }
      //create deduplicator
      HSMBlobDeduplicator dedup = new HSMBlobDeduplicator(volumeIdList, getContext(), mStoreAccessorProvider );
      dedup.setDryrun(dryrun());

      // One entry per account with its mailbox; its size becomes numTotalAccounts, the denominator
      // of the checked-mailboxes progress line.
      HashMap<Account,Mailbox> accountMailboxes = getAccountMailboxIds();
      getContext().setAttr("numTotalAccounts", accountMailboxes.size());

      feedback();

      //collect the blobs of every account's mailbox in the deduplicator
      for (Account account : accountMailboxes.keySet())
      {
        // The state is checked again before each mailbox, so a change in operation state is seen
        // between accounts, not only once at the start.
        checkOperationState();

        Mailbox mbox = accountMailboxes.get(account);
        dedup.addMailboxBlobs( mbox );
      }

      // Runs only after every mailbox's blobs have been added, receiving this operation.
      dedup.doDeduplication( this );

      // Puts the display form into the context so the completion template's numMBytesSaved
      // placeholder has a value when the log text below is built.
      Long numBytesSaved = Long.valueOf( getContext().getAttr("numBytesSaved", 0).toString() );
      if( numBytesSaved != null )
      {
        getContext().setAttr("numMBytesSaved", TextUtils.bytesAsDisplayString( numBytesSaved ));
      }

      feedback();

      ZELog.powerstore.info(
        "HSM Deduplication finished:\n" + ntOperationCompleted(false, System.currentTimeMillis()).notificationText()
      );

    }catch(ZimbraException ex)
    {
      // Platform exceptions become a blocking error for this operation, with the original kept as
      // its cause.
      OperationBlockingError newEx = new OperationBlockingError(this);
      newEx.initCause(ex);
      throw newEx;
    }
    catch(OperationBlockingError ex)
    {
      // An existing blocking error is rethrown as is but attached to this operation; catching it
      // before the generic handler keeps it from being wrapped twice.
      ex.setOperation(this);
      throw ex;
    }
    catch (Exception ex)
    {
      // Any other exception is wrapped the same way as platform exceptions.
      OperationBlockingError newEx = new OperationBlockingError(this);
      newEx.initCause(ex);
      throw newEx;
    }
  }

  /**
   * Appends the selected volume names and, only when there are any, the extra notification
   * addresses joined with ", ".
   */
  @Override
  public String getOperationInfo() {

    String text = super.getOperationInfo();
    text += "Following volumes selected for deduplication: " + getVolumeNameList() + "\n";

    Set<String> additionalNotifications = additionalNotificationEmails();
    if (additionalNotifications != null && additionalNotifications.size() != 0)
    {
      text += "Additional notifications: " + StringUtils.join(additionalNotifications, ", ") + "\n";
    }

    text += "\n";
    return text;
  }
}
