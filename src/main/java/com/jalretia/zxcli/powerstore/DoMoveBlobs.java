/*
 * Describes the doMoveBlobs command through fixed overrides: one optional custom_policy parameter,
 * the operation name MoveBlobs, progress support, and a progress template of counters shown while
 * the operation runs. No exec override exists, so the inherited command flow uses these values.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoMoveBlobs extends ZxPowerstoreCommand {

  public DoMoveBlobs (ZxCommand parent) {
    super (parent);
  }

  @Override
  public ZxCLIParameter[] getSchema () {
    ZxCLIParameter[] schema =
        {
          new ZxCLIParameter ("custom_policy", "customHSMPolicy", false, String.class).setDefaultValue("none")
        };
    return schema;
  }

  @Override
  public String getProgressTemplate () {
    // Each placeholder pairs a leading value with a counter name after the comma: 0 for most
    // counters, empty for the account and policy fields, and ?? for the totals. Data amounts
    // appear twice, once in megabytes and once in bytes.
    return " -- \n"
              + " Checked Mailboxes:  ${0,numCheckedAccounts}/${??,numTotalAccounts}\n"
              + " Affected Mailboxes: ${0,numUpAccounts}/${??,numTotalAccounts}\n"
              + " Last Account:       ${,currentAccount}\n"
              + " Policies:           ${,currentPolicy}\n"
              + " Moved Blobs:        ${0,numMovedBlobs}\n"
              + " Copied Blobs:       ${0,numCopiedBlobs}\n"
              + " Linked Blobs:       ${0,numLinkedBlobs}\n"
              + " Skipped Blobs:      ${0,numSkippedBlobs}\n"
              + " Total Data Read:    ${0,numMBytesRead} [${0,numBytesRead} bytes]\n"
              + " Total Data Written: ${0,numMBytesWritten} [${0,numBytesWritten} bytes]\n"
              + " Total Data Saved:   ${0,numMBytesSaved} [${0,numBytesSaved} bytes]\n";
  }

  @Override
  public String getUsageExample () {
    return "zxsuite powerstore doMoveBlobs\n"
             + "Move items between the Current Primary Store and the Current Secondary Store "
             + "according to the default HSM policy";
  }

  @Override
  public String getDescription () {
    return "Start the doMoveBlob operation.";
  }

  @Override
  public String getCommandOperationName () {
    return "MoveBlobs";
  }

  @Override
  public String getCommandName () {
    return "doMoveBlobs";
  }
  
  @Override
  public boolean isProgressSupported () {
    return true;
  }

}
