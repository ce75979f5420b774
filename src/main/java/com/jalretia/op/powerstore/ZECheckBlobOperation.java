/*
 * Runs a blob consistency check over the store volumes and reports progress and final statistics
 * through the operation context. doOperation walks every store volume and keeps only those named
 * in the optional requested list. It skips index volumes and passes each remaining volume to a
 * ZEPowerstoreCheckBlob checker built with this operation. feedback() copies the counters kept in
 * the context into the progress template, and ntOperationCompleted uses them for the final
 * notification. The volume and mailbox selections must be set before doOperation runs, since it
 * reads the fields directly.
 */
package com.jalretia.op.powerstore;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.ZEPowerstoreCheckBlob;
import com.jalretia.powerstore.properties.PowerstoreProperties;
import com.jalretia.utils.TextUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.exceptions.ZimbraException;

public class ZECheckBlobOperation extends ZEHSMOperation
{
  public static final String OPERATION_NAME = "CheckBlobs";

  /**
   * Progress template: each ${0,key} placeholder is filled from the map that feedback() builds,
   * which uses the same keys as the context attributes.
   */
  public static final String sProgressTemplate =
      " -- \n" +
      " Checked Volumes:          ${0,numCheckedVolumes}/${0,numTotalVolumes}\n" +
      " Checked Mailboxes:        ${0,numCheckedMailbox}/${0,numTotalMailboxes}\n" +
      " Checked Items:            ${0,numCheckedItems}\n" +
      " Checked Blobs:            ${0,numCheckedBlobs}\n" +
      " Correct Items:            ${0,numCorrectItems}\n" +
      " Missing Blobs:            ${0,numMissingBlobs}\n" +
      " Unexpected Blobs:         ${0,numUnexpectedBlobs}\n" +
      " Blobs with wrong digest:  ${0,numWrongDigestBlobs}\n" +
      " Items Per Sec:            ${0,itemsPerSec}\n";

  /**
   * Base of the completion report; ntOperationCompleted concatenates extra lines onto a local copy
   * for non-empty problem sets before filling it.
   */
  private static final String CHECK_STORES_TEMPLATE =
      "- stats -\n" +
      "                  checked volumes : ${0,numCheckedVolumes}/${0,numTotalVolumes}\n" +
      "                checked mailboxes : ${0,numCheckedMailbox}/${0,numTotalMailboxes}\n" +
      "                    checked items : ${0,numCheckedItems}\n" +
      "                    checked blobs : ${0,numCheckedBlobs}\n" +
      "                    correct items : ${0,numCorrectItems}\n" +
      "                    missing blobs : ${0,numMissingBlobs}\n" +
      "                 unexpected blobs : ${0,numUnexpectedBlobs}\n" +
      "          blobs with wrong digest : ${0,numWrongDigestBlobs}\n" +
      "                    items per sec : ${0,itemsPerSec}\n";

  /**
   * Requested volume names, where null means every volume; after the scan, doOperation strips the
   * existing names from this list, leaving only names that matched no volume.
   */
  private List<String> mVolumesToCheck = null;
  /**
   * Copy of the requested names taken before that stripping, so getOperationInfo still prints the
   * full request; null prints "all".
   */
  private List<String> mUserProvidedVolumesToCheck = null;
  /**
   * Requested mailbox ids, reported by getOperationInfo as "all" when null.
   */
  private List<Integer> mMailboxesToCheck = null;
  private Boolean       mSearchAllVolumes = true;
  private Boolean       mTracedLog = false;
  private final DatabaseAccessor mDatabaseAccessor;
  private final MailboxManager   mMailboxManager;

  public ZECheckBlobOperation(
      Account requester,
      String origin,
      Boolean searchAllVolumes,
      Provisioning provisioning,
      StoreAccessorProvider storeAccessorProvider,
      ConfigAccessor configAccessor,
      PowerstoreProperties powerstoreProperties,
      MailboxManager mailboxManager,
      DatabaseAccessor databaseAccessor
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

    mDatabaseAccessor = databaseAccessor;
    mSearchAllVolumes = searchAllVolumes;
    mMailboxManager = mailboxManager;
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
        OperationGroup.CHECK,
        OperationGroup.BLOB
    );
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
   * Keeps two lists. One is a private copy for reporting; the other is the caller's list itself,
   * which doOperation later edits in place with removeAll, so the caller sees it shrink to the
   * unknown names. Passing null throws from the ArrayList copy constructor.
   */
  public void setVolumesToCheck( List<String> volumesToCheck )
  {
    mUserProvidedVolumesToCheck = new ArrayList<String>(volumesToCheck);
    mVolumesToCheck = volumesToCheck;
  }

  public void setMailboxesToCheck(List<Integer> mailboxesToCheck)
  {
    mMailboxesToCheck = mailboxesToCheck;
  }

  public List<Integer> getMailboxesToCheck()
  {
    return mMailboxesToCheck;
  }

  public boolean isSearchOnAllVolumes()
  {
    return mSearchAllVolumes;
  }

  public Boolean getIsTracedLog()
  {
    return mTracedLog;
  }

  public void setIsTracedLog( Boolean tracedLog )
  {
    mTracedLog = tracedLog;
  }

  @Override
  public SeverityLevel getDedicatedLogLevel()
  {
    return SeverityLevel.DEBUG;
  }

  /**
   * Builds the completion notification: a header with id, host and log path, then the operation
   * info and the statistics template filled from the context. Notes follow when present, and dumps
   * of parameters and context when debugInfo is set.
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
    text += "Operation Log path: " + ZELogWriterOperation.getLogPath( this ) + "\n";

    text += "\n";
    text += getOperationInfo();
    text += "\n";
    String template = CHECK_STORES_TEMPLATE;

    // Each optional line is appended only when its context entry exists and is non-empty, so a run
    // without such problems shows only the base statistics.
    List<Short> nonExistingVolumes = (List<Short>)getContext().getAttr("nonExistingVolumes");
    if( nonExistingVolumes != null && !nonExistingVolumes.isEmpty() )
    {
      template += "     specified unexisting volumes : ${0,nonExistingVolumes}\n";
    }

    Set<Integer> nonExistingMailboxes = getContext().getSet("unexistingMailboxes");
    if( nonExistingMailboxes != null && !nonExistingMailboxes.isEmpty() )
    {
      template += "   specified unexisting mailboxes : ${0,unexistingMailboxes}\n";
    }

    Set<Short> emptyOrUnexistingFolders = getContext().getSet("emptyOrUnexistingFolders");
    if( emptyOrUnexistingFolders != null && !emptyOrUnexistingFolders.isEmpty() )
    {
      template += "  volumes with empty or no folder : ${0,emptyOrUnexistingFolders}\n";
    }

    text += notificationText( template );

    if( getNotes() != null && getNotes().length() > 0 )
    {
      text += "\n";
      text += "- notes -\n";
      text += getNotes();
      text += "\n";
    }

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
        getOperationCompletedNotificationLevel(),
        getUUId().toString(),
        additionalNotificationEmails()
    );
  }

  /**
   * Copies each counter from the context under the key the progress template uses; a counter that
   * was never set becomes a null value in the map.
   */
  @Override
  public void feedback()
  {
    HashMap<String, Object> feedback = new HashMap<String, Object>();
    feedback.put( "numCheckedVolumes",     getContext().getAttr("numCheckedVolumes") );
    feedback.put( "numTotalVolumes",       getContext().getAttr("numTotalVolumes") );
    feedback.put( "numCheckedMailbox",     getContext().getAttr("numCheckedMailbox") );
    feedback.put( "numTotalMailboxes",     getContext().getAttr("numTotalMailboxes") );
    feedback.put( "numCheckedItems",       getContext().getAttr("numCheckedItems") );
    feedback.put( "numCheckedBlobs",       getContext().getAttr("numCheckedBlobs") );
    feedback.put( "numCorrectItems",       getContext().getAttr("numCorrectItems") );
    feedback.put( "numMissingBlobs",       getContext().getAttr("numMissingBlobs") );
    feedback.put( "numUnexpectedBlobs",    getContext().getAttr("numUnexpectedBlobs") );
    feedback.put( "numWrongDigestBlobs",   getContext().getAttr("numWrongDigestBlobs") );
    feedback.put( "itemsPerSec",           getContext().getAttr("itemsPerSec") );

    setFeedback(feedback);
  }

  @Override
  protected void doOperation() throws OperationBlockingError
  {
    ZELog.powerstore.info( this, "Checking Store Started" );
    ZELog.powerstore.info( this, getOperationInfo() );

    getContext().setAttr("notificationMails", additionalNotificationEmails() );

    List<StoreVolume> volumes = StoreVolume.getAll();
    ZEPowerstoreCheckBlob checker = new ZEPowerstoreCheckBlob(
        this,
        mProvisioning,
        mStoreAccessorProvider,
        mDatabaseAccessor
    );

    // The mailbox total is best effort: if counting throws, numTotalMailboxes stays unset in the
    // context and the scan continues.
    try {
      int numTotalMailboxes = mMailboxManager.getMailboxCount();
      getContext().setAttr("numTotalMailboxes", numTotalMailboxes);
    }
    catch (ZimbraException e) {
      // the mailbox total is left unset
    }
    getContext().setAttr("numTotalVolumes", volumes.size());
    // Collects the names of every existing volume, selected or not, so the leftover requested
    // names can be computed after the loop.
    Set<String> existingVolumeIds = new HashSet<String>();
    for(StoreVolume volume : volumes)
    {
      String volumeName = volume.getName();
      existingVolumeIds.add(volumeName);
      if( mVolumesToCheck == null || mVolumesToCheck.contains(volumeName) )
      {
        // Reset for each selected volume, so the checked-mailbox count in the progress lines
        // covers only the volume currently being checked.
        getContext().setAttr("numCheckedMailbox", 0);
        // type 10: index volume
        if( volume.getType() == 10 )
        {
          // Index volumes still count toward numCheckedVolumes, so the checked/total ratio can
          // reach the total, but they only get a note and a log line, not a blob check.
          getContext().inc("numCheckedVolumes");
          String skippedIndex = "Skipped index volume " + volume.getId() + " - " + volume.getName();
          addNote(skippedIndex);
          ZELog.powerstore.info(skippedIndex);
          continue;
        }
        getContext().inc("numCheckedVolumes");
        ZELog.powerstore.info(this, "Checking volume: " + volume.getId() + " - " + volume.getName() );

        checker.doCheck(volume);

        // The rate and the feedback are refreshed once per checked volume, after the checker
        // returns, not per item.
        updateItemsPerSec();

        feedback();
      }
    }

    // Example: a request for [a, x] with existing volumes a and b leaves [x], which is stored as
    // nonExistingVolumes for the completion report.
    if(mVolumesToCheck!=null)
    {
      mVolumesToCheck.removeAll( existingVolumeIds );
      getContext().setAttr("nonExistingVolumes", mVolumesToCheck);
    }
    ZELog.powerstore.info( this, "Checking Store Finished" );
  }

  /**
   * Items per second since the operation start, formatted with at most two decimals. Example: 10
   * checked items after 3000 ms gives 10 / 3000 * 1000 = 3.333..., stored as "3.33". With no items
   * recorded, the count defaults to 0.
   */
  public void updateItemsPerSec()
  {
    Double itemsDone = (double)((Integer)getContext().getAttr("numCheckedItems", 0));
    Double nowTime = (double)System.currentTimeMillis();
    Double itemsPerSec = itemsDone / (nowTime - getStartTime()) * 1000;

    DecimalFormat df = new DecimalFormat("#.##");
    getContext().setAttr("itemsPerSec", df.format(itemsPerSec));
  }

  /**
   * Extends the base info with the selection settings, using the unstripped copy of the requested
   * volumes and "all" for any null selection.
   */
  @Override
  public String getOperationInfo()
  {
    String text = super.getOperationInfo();
    String volumes = mUserProvidedVolumesToCheck==null?"all":mUserProvidedVolumesToCheck.toString();
    String mailboxes = mMailboxesToCheck==null?"all":mMailboxesToCheck.toString();

    text += "Volumes to check: " + volumes + "\n";
    text += "Mailboxes to check: " + mailboxes + "\n";
    text += "Search all volumes: " + mSearchAllVolumes + "\n";
    text += "Traced: " + mTracedLog + "\n";
    text += "\n";
    return text;
  }
}
