/*
 * Scans the accounts of a chosen set of domains as a backup operation. Domain names are kept as a
 * string list parameter filled by addDomainName. doOperation first counts the local-server
 * accounts of those domains into the context attribute numTotalAccount and publishes feedback,
 * then runs doDomainScan on each domain in list order. feedback copies the scan counters straight
 * from the operation context, so it reports whatever values the scan has stored so far.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.core.ReportManager;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnknownException;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;

import java.util.HashMap;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

class ZEBackupDomainScan extends ZEScanOperation
{

  private final Provisioning mProvisioning;

  public ZEBackupDomainScan(Account requester,
                            String originHost,
                            Provisioning provisioning,
                            BackupProperties backupProperties,
                            ChatBackupHelper chatBackupHelper,
                            ReportManager reportManager,
                            ConfigAccessor configAccessor
                            )
  {
    super(requester,
          originHost,
          "DomainScan",
          "Domain Scan",
          provisioning,
          backupProperties,
          chatBackupHelper,
          reportManager,
          configAccessor
    );
    mProvisioning = provisioning;
  }

  /**
   * Names are stored under the "domainNameList" parameter, which getDomainNameList reads back for
   * both counting and scanning.
   */
  public void addDomainName(String domainName)
  {
    addToLinkedList("domainNameList", domainName);
  }

  public List<String> getDomainNameList()
  {
    return getStringLinkedList("domainNameList");
  }

  @Override
  public void feedback()
  {
    HashMap<String, Object> feedback = new HashMap<String, Object>();
    feedback.put("numTotalAccount", getContext().getAttr("numTotalAccount"));
    feedback.put("numCheckedAccounts", getContext().getAttr("numCheckedAccounts"));
    feedback.put("numUpAccounts", getContext().getAttr("numUpAccounts"));
    feedback.put("numNewAccounts", getContext().getAttr("numNewAccounts"));
    feedback.put("numCheckedItems", getContext().getAttr("numCheckedItems"));
    feedback.put("numUpItems", getContext().getAttr("numUpItems"));
    feedback.put("numNewItems", getContext().getAttr("numNewItems"));
    feedback.put("numContentFiles", getContext().getAttr("numContentFiles"));
    setFeedback(feedback);
  }

  /**
   * Only accounts that provisioning places on the local server count; for example, two domains
   * with three accounts each, four of them local, give numTotalAccount 4.
   */
  protected void createContextStats() throws OperationBlockingError
  {
    int numTotalZEAccount = 0;
    try
    {
      for (String domainStr : getDomainNameList())
      {
        Domain domain = mProvisioning.getDomainByName(domainStr);
        for (Account account : ZEUtils.getAllZimbraAccounts(domain, mProvisioning))
        {
          if(mProvisioning.onLocalServer(account))
          {
            numTotalZEAccount++;
          }
        }
      }
      getContext().setAttr("numTotalAccount", numTotalZEAccount);
    }
    catch(ZimbraException ex)
    {
      // A provisioning failure while counting stops the operation, with the ZimbraException kept
      // in the error's detail.
      throw new OperationBlockingError(this, new UnknownException(ex));
    }
  }

  @Override
  public void doOperation() throws OperationBlockingError
  {
    ZELog.backup.info(this, "Starting Domain Scan");
    // The total is set before the first feedback so that numTotalAccount is already in the context
    // when progress is first published.
    createContextStats();
    feedback();
    try {
      for (String domainStr : getDomainNameList()) {
        Domain domain = mProvisioning.getDomainByName(domainStr);
        // A ZimbraException from any domain skips the remaining domains and ends the operation
        // with an OperationBlockingError.
        doDomainScan(domain, true, false, true);
      }
    }
    catch( ZimbraException ex)
    {
      throw new OperationBlockingError(this, new UnknownException(ex));
    }
    ZELog.backup.info(this, "Domain Scan finished");
  }

  @Override
  public OperationGroupSet getOperationGroups()
  {
    return new OperationGroupSet(OperationGroup.BACKUP, OperationGroup.SCAN, OperationGroup.DOMAIN);
  }
}
