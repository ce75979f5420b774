/*
 * Declares a Powerstore command that starts the CheckBlobs operation and reports its progress.
 * Only the action word is positional; volumes, mailbox IDs, the cross-volume check and tracing are
 * optional name/value pairs. exec is not overridden here, so the inherited one runs against this
 * schema, the operation name and the template.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoCheckBlobs extends ZxPowerstoreCommand {

  public DoCheckBlobs(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // action is the only mandatory entry, so it is the first argument, "start" in every usage
    // example.
    final ZxCLIParameter[] schema = {
      new ZxCLIParameter("action", "command", true, String.class).setExample("start"),
      new ZxCLIParameter("volumes", "volumeNames", false, String[].class).setExample("message1,hsm"),
      new ZxCLIParameter("mailbox_ids", "mailboxIDs", false, Integer[].class).setExample("2,9,27"),
      new ZxCLIParameter("missing_blobs_crosscheck","searchAllVolumes", false, Boolean.class).setDefaultValue("true"),
      new ZxCLIParameter("traced","traceLog", false, Boolean.class).setDefaultValue("false")
    };
    return schema;
  }

  @Override
  public String getProgressTemplate() {
    // Volumes and mailboxes are shown as checked over total; the other counters and the
    // items-per-second rate appear as single values.
    return " -- \n"
            + " Checked Volumes:          ${0,numCheckedVolumes}/${0,numTotalVolumes}\n"
            + " Checked Mailboxes:        ${0,numCheckedMailbox}/${0,numTotalMailboxes}\n"
            + " Checked Items:            ${0,numCheckedItems}\n"
            + " Checked Blobs:            ${0,numCheckedBlobs}\n"
            + " Correct Items:            ${0,numCorrectItems}\n"
            + " Missing Blobs:            ${0,numMissingBlobs}\n"
            + " Unexpected Blobs:         ${0,numUnexpectedBlobs}\n"
            + " Blobs with wrong digest:  ${0,numWrongDigestBlobs}\n"
            + " Items Per Sec:            ${0,itemsPerSec}\n";
  }

  @Override
  public String getCommandOperationName() {
    // The operation name CheckBlobs differs from the command name doCheckBlobs typed by the user.
    return "CheckBlobs";
  }

  @Override
  public String getDescription() {
    return "Start the doCheckBlobs operation.";
  }

  @Override
  public String getCommandName() {
    return "doCheckBlobs";
  }

  @Override
  public boolean isProgressSupported() {
    return true;
  }

  @Override
  public String getUsageExample() {
    // Five examples, each a command line followed by its effect, then a note that volume names are
    // case sensitive.
    return "Usage examples:\n"
            + "zxsuite powerstore doCheckBlobs start\n"
            + "Perform a BLOB coherency check on all message volumes\n\n"
            + "zxsuite powerstore doCheckBlobs start volumes message1,hsm\n"
            + "Perform a BLOB coherency check on volumes message1 and hsm\n\n"
            + "zxsuite powerstore doCheckBlobs start mailbox_ids 2,9,27\n"
            + "Perform a BLOB coherency check on mailboxes 2,9 and 27\n\n"
            + "zxsuite powerstore doCheckBlobs start missing_blobs_crosscheck false\n"
            + "Perform a BLOB coherency check without checking on other volumes\n\n"
            + "zxsuite powerstore doCheckBlobs start traced true\n"
            + "Perform a BLOB coherency check, logging even the correct checked items\n\n"
            + "Volume names are case sensitive. Run 'zxsuite powerstore getAllVolumes' for a complete list of the volumes.";
  }
}
