/*
 * Declares a Powerstore command that starts a Deduplicate operation on the named volume, with an
 * optional dry-run flag. It reports progress support and gives a template of pass, mailbox, blob
 * and space-saved counters. exec is not overridden here, so the inherited one runs against this
 * schema.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoDeduplicate extends ZxPowerstoreCommand {

  public DoDeduplicate(final ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    final ZxCLIParameter[] schema = {
      new ZxCLIParameter("volume_name", "volumeNameList", true, String[].class),
      new ZxCLIParameter("dry_run", "dryrun", false, Boolean.class).setDefaultValue("false")
    };
    return schema;
  }

  @Override
  public String getProgressTemplate() {
    // Shows the current pass, labelled digest prefix, over the number of passes, and deduplicated
    // blobs over duplicated ones; the other lines are single counters.
    return " -- \n"
            + " Current Pass (Digest Prefix):  ${0,pass}/${0,passNum}\n"
            + " Checked Mailboxes:             ${0,numCheckedAccounts}/${0,numTotalAccounts}\n"
            + " Deduplicated/duplicated Blobs: ${0,numDeDuplicatedBlobs}/${0,numDuplicatedBlobs}\n"
            + " Already Deduplicated Blobs:    ${0,numAlreadyLinkedBlobs}\n"
            + " Skipped Blobs:                 ${0,numSkippedBlobs}\n"
            + " Invalid Digests:               ${0,numBadDigestBlobs}\n"
            + " Total Space Saved:             ${0,numMBytesSaved}\n";
  }

  @Override
  public String getDescription() {
    return "Start a deduplication operation.";
  }

  @Override
  public String getCommandName() {
    return "doDeduplicate";
  }

  @Override
  public String getCommandOperationName() {
    // Operation name Deduplicate, distinct from the command name doDeduplicate.
    return "Deduplicate";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite powerstore dodeduplicate secondvolume\n"
            + "Starts a deduplication on volume secondvolume";
  }

  @Override
  public boolean isProgressSupported() {
    return true;
  }
}
