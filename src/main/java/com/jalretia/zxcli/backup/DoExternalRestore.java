/*
 * Declares the external restore command, which restores accounts and domains from backup data at a
 * source path. It has no exec of its own. Only source_path is required. filter_deleted and
 * skip_system_accounts default to true, the other skip flags and provisioning_only default to
 * false, and accounts and domains default to all. The progress template tracks three restore
 * stages, each counted against numTotalAccounts.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.datatypes.ZxDomain;
import com.jalretia.datatypes.ZxEmail;
import com.jalretia.datatypes.ZxPath;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoExternalRestore extends ZxBackupCommand {

  public DoExternalRestore(ZxCommand parent) {
    super(parent);
  }

    @Override
    public ZxCLIParameter[] getSchema() {
        // provisioning_only pairs with only_provisioning, the only second name in this schema
        // written in snake_case. notifications takes a single ZxEmail, unlike DoExport.
        // concurrent_accounts and max_file_size have no default value.
        ZxCLIParameter[] schema = {
                new ZxCLIParameter("source_path", "dataPath", true, ZxPath.class),
                new ZxCLIParameter("accounts", "accountList", false, ZxAccountName[].class).setDefaultValue("all"),
                new ZxCLIParameter("domains", "domainList", false, ZxDomain[].class).setDefaultValue("all"),
                new ZxCLIParameter("filter_deleted", "filterDeleteAccount", false, Boolean.class).setDefaultValue("true"),
                new ZxCLIParameter("skip_system_accounts", "skipSystemAccount", false, Boolean.class).setDefaultValue("true"),
                new ZxCLIParameter("skip_aliases", "skipAliases", false, Boolean.class).setDefaultValue("false"),
                new ZxCLIParameter("skip_distribution_lists", "skipDistList", false, Boolean.class).setDefaultValue("false"),
                new ZxCLIParameter("skip_coses", "skipCos", false, Boolean.class).setDefaultValue("false"),
                new ZxCLIParameter("skip_account_provisioning", "skipAccountProvisioning", false, Boolean.class).setDefaultValue("false"),
                new ZxCLIParameter("provisioning_only", "only_provisioning", false, Boolean.class).setDefaultValue("false"),
                new ZxCLIParameter("notifications", "notificationMails", false, ZxEmail.class),
                new ZxCLIParameter("concurrent_accounts", "concurrentAccountsRestore", false, Integer.class),
                new ZxCLIParameter("max_file_size", "maxFileSize", false, Integer.class)
        };
        return schema;
    }

  @Override
  public String getCommandOperationName() {
    return "ExternalRestore";
  }


  @Override
  public String getProgressTemplate() {
    // The stage labels run from attributes only, to common items, to shares and datasources.
    // Warnings and errors, and restored and skipped items, are each shown as a slash-separated
    // pair.
    return      " -- \n"
      + " Operation log path:                           ${none,operationLogPath}\n"
      + " Warnings/Errors:                              ${0,warningCount}/${0,errorCount}\n"
      + " Restored Accounts(only attributes):           ${0,numAccountsRestoredPhase1}/${??,numTotalAccounts}\n"
      + " Restored Accounts(common items):              ${0,numAccountsRestoredPhase2}/${??,numTotalAccounts}\n"
      + " Restored Accounts(only shared & datasources): ${0,numAccountsRestoredPhase3}/${??,numTotalAccounts}\n"
      + " Current Account:                              ${,currentAccount}\n"
      + " Restored/Skipped Items:                       ${0,numItemsRestored}/${0,numItemsSkipped}\n"
      + " Unrestored Items:                             ${0,numUnrestorableItems}\n";
  }

  @Override
    public String getDescription() {
      return "Perform an External Restore";
    }

    @Override
    public String getCommandName() {
      return "doExternalRestore";
    }

  @Override
  public String getUsageExample() {
    // The example sets filter_deleted and skip_system_accounts to false. This overrides both true
    // defaults, so system accounts are included in the restore.
    return "zxsuite backup doexternalrestore /path/to/data/ accounts john@example.com,jack@example.com domains example.com filter_deleted false skip_system_accounts false\n" +
            "Restores the example.com domain, including all system accounts, and the john@example.com and jack@example.com accounts from a backup located in /path/to/data/";
  }

  @Override
    public boolean isProgressSupported() {
        return true;
    }
}
