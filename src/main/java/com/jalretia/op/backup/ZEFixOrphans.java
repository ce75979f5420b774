/*
 * Deletes content files in the backup path that no backup account references. doOperation first
 * gathers every file name found in the subdirectories of the content directory as a digest set. It
 * then removes from that set each digest listed by the items of every backup account that has a
 * state. Whatever remains is deleted. Progress is kept in context counters that feedback maps onto
 * the progress template. A summary report is stored in the context for the completion
 * notification, and any exception becomes an OperationBlockingError.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.ZEBAccount;
import com.jalretia.backup.ZEBItem;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.utils.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

public class ZEFixOrphans extends ZEBackupOperation
{
  /**
   * Each ${0,name} placeholder is filled from the key of the same name that feedback puts, so
   * renaming one side requires renaming the other.
   */
  public static final String sProgressTemplate = " -- " + "\n" +
                                                 " Digests found: ${0,numDigestFound}" + "\n" +
                                                 " Orphans found: ${0,numOrphansFound}" + "\n" +
                                                 " Bytes deleted: ${0,bytesDeleted}" + "\n";
  public static final String OPERATION_NAME  = "FixOrphans";
  public static final String KEY_REPORT      = "report";

  public ZEFixOrphans(Account requester, String origin, Provisioning provisioning, BackupProperties backupProperties, ChatBackupHelper chatBackupHelper, ConfigAccessor configAccessor)
  {
    super(requester, origin, OPERATION_NAME, "Fix Orphans", provisioning, backupProperties, chatBackupHelper, configAccessor);
  }

  @Override
  protected String getFeedbackTemplate()
  {
    return sProgressTemplate;
  }

  @Override
  public OperationGroupSet getOperationGroups()
  {
    return new OperationGroupSet(OperationGroup.BACKUP, OperationGroup.FIX);
  }

  @Override
  public boolean mustNotify()
  {
    return true;
  }

  protected void setReport(String report)
  {
    getContext().setAttr(KEY_REPORT, report);
  }

  protected String getReport()
  {
    return getContext().getString(KEY_REPORT);
  }

  @Override
  public Notification ntOperationCompleted(boolean debugInfo, long completedTime)
  {
    String subject = getCommercialModuleName() + " Notification";
    String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + "." + "\n" + "\n";
    text += getDescName() + " Completed." + "\n";
    text += "\n";
    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    text += "\n";
    text +=  getOperationInfo();
    text += "\n";

    if(getReport().length() > 0)
    {
      text += getReport();
    }
    else
    {
      text += "nothing to report!" + "\n";
    }

    if(debugInfo)
    {
      text += "- debug info -" + "\n";
      text += "\n";
      text += " -- parameters --" + "\n";
      text += TextUtils.dumpMap( getParametersMap() );
      text += "\n";
      text += " -- context --"  + "\n";
      text += TextUtils.dumpMap( getContext().getMap() );
    }

    return new ZESimpleNotification(getNotificationGroup(), subject, text, getOperationCompletedNotificationLevel(), getUUId().toString(), additionalNotificationEmails());
  }


  @Override
  public void feedback()
  {
    HashMap<String, Object> feedback = new HashMap<String, Object>();
    // The context counters use different names than the template, so this maps numDigest to
    // numDigestFound and so on; "0" covers counters not yet incremented.
    feedback.put("numDigestFound", getContext().getAttr("numDigest", "0"));
    feedback.put("numOrphansFound", getContext().getAttr("numOrphans", "0"));
    feedback.put("bytesDeleted", getContext().getAttr("bytesDeleted", "0"));
    setFeedback(feedback);
  }

  @Override
  public void doOperation() throws OperationBlockingError
  {
    try
    {
      String report = "";
      long size = 0;
      int count = 0;
      long numDigest = 0L;

      // Duplicate names across subdirectories collapse into one set entry, while numDigest still
      // counts every occurrence.
      HashSet<String> completeDigestList = new HashSet<String>();
      File dir = ZEBItem.getContentDir( getBackupPath() );
      String subDirList[] = dir.list();
      ZELog.backup.info(this, "ContentDir: " + dir.getAbsolutePath());
      ZELog.backup.info(this, "Adding all digests to list...");

      // File.list returns null when the content directory is not a readable directory; then
      // nothing is scanned and the report reads "Found 0 digests, no orphans."
      if( subDirList != null )
      {
        for( String subDir : subDirList )
        {
          String digestList[] = new File( dir, subDir ).list();

          if( digestList != null )
          {
            for( String digest : digestList )
            {
              completeDigestList.add( digest );
              numDigest++;
              getContext().inc("numDigest");
            }
          }
        }

        ZELog.backup.info(this, "Removing used digests from list...");
        String baccountList[] = ZEBAccount.list( getBackupPath() );

        if (baccountList != null)
        {
          for (String baccountId : baccountList)
          {
            ZEBAccount baccount = getResourceManager().getBAccountFromId( getBackupPath(), baccountId );
            try
            {
              // A continue here still runs the finally close but skips the feedback call below.
              // The digests of such accounts stay in the set and are treated as orphans.
              if(!baccount.hasState())
              {
                ZELog.backup.info(this, "Backup account " + baccount.getZimbraId() + " doesn't have a valid state");

                continue;
              }

              ZELog.backup.info(this, "Removing digests from list used by " + baccount.getMailName());

              Set<Integer> itemList = baccount.itemList(false, this);
              for (final Integer id : itemList)
              {
                ZEBItem bitem = baccount.getBItem(id);
                try
                {
                  for (String digest : bitem.listDigests())
                  {
                    completeDigestList.remove(digest);
                  }
                }
                finally
                {
                  // Each item is closed even when listDigests throws, before moving on to the next
                  // id.
                  bitem.close();
                }
              }
            }
            finally
            {
              baccount.close();
            }

            feedback();
          }
        }

        // every digest still in the list is not referenced by any backup account
        for( String digest : completeDigestList )
        {
          File digestFile = ZEBItem.getContentFile( getBackupPath(), digest );
          long fileSize = digestFile.length();
          // size and count grow for every remaining digest whether or not the delete below throws,
          // while numOrphans and bytesDeleted grow only when it does not.
          size += fileSize;

          try
          {
            digestFile.delete();

            getContext().inc("numOrphans");
            getContext().add("bytesDeleted", fileSize);
          }
          catch (Exception ex)
          {
            ZELog.backup.warn(this, "Unable to remove unused digest file: " + digestFile.getAbsolutePath());
            ZELog.backup.warn(this, "Exception: " + Utils.exceptionToString(ex));
          }

          count++;

          ZELog.backup.info(this, "Digest " + digest + " is orphan");
        }

        feedback();
      }

      if( count > 0 )
      {
        // Bytes become whole megabytes by integer division, e.g. 5,242,880 bytes gives 5120 KB and
        // then 5 MB; anything under 1,048,576 bytes reports 0 MB.
        report += "Found " + numDigest
                + " digests, " + count
                + " orphans, total deleted size: " + (((size / 1024L) / 1024L)) + " MB" + "\n";
      }
      else
      {
        report += "Found " + numDigest
                + " digests, no orphans.";
      }

      setReport( report );
    }
    catch( Exception ex )
    {
      // Any failure, including reading accounts or items, aborts the operation with the original
      // exception kept as the cause, and no report is stored.
      OperationBlockingError newEx = new OperationBlockingError(this);
      newEx.initCause(ex);
      throw newEx;
    }
  }
}
