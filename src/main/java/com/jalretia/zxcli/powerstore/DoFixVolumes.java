/*
 * Declares a hidden command with progress support whose settings are fixed values returned by
 * overrides. Its schema takes a required action choice, an optional volume list and a dry-run
 * flag. Its progress template reports volume, file and moved-file counters. No exec override
 * exists, so running it goes through the inherited command flow.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.datatypes.ZxMultipleChoice;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoFixVolumes extends ZxPowerstoreCommand {

  public DoFixVolumes (ZxCommand parent) {
    super (parent);
  }

  @Override
  public ZxCLIParameter[] getSchema () {
    // The action is typed as a multiple choice with example values check and start_fix. volumes
    // defaults to the literal text "[all volumes]" and dry_run to the string "false".
    ZxCLIParameter[] schema =
        {

            new ZxCLIParameter ("action", "fixFiles", true, ZxMultipleChoice.class).setExample ("check|start_fix"),
            new ZxCLIParameter ("volumes", "volumes", false, String.class).setDefaultValue ("[all volumes]"),
            new ZxCLIParameter ("dry_run", "dryRun", false, Boolean.class).setDefaultValue ("false")
        };
    return schema;
  }

  @Override
  public String getProgressTemplate () {
    return " -- \n"
              + " Checked Volumes:    ${0,numCheckedVolumes}\n"
              + " Checked Files:      ${0,numCheckedFiles}\n"
              + " Moved Files:        ${0,numMovedFiles}";
  }

  @Override
  public String getCommandOperationName () {
    return "FixVolume";
  }

  @Override
  public String getDescription () {
    return "Starts the doFixVolumes operation.";
  }

  @Override
  public String getCommandName () {
    return "doFixVolumes";
  }

  @Override
  public boolean isProgressSupported () {
    return true;
  }

  @Override
  public boolean isHidden () {
    return true;
  }

  @Override
  public String getUsageExample () {
    return "zxsuite powerstore doFixVolumes start_fix\n"
    		   + "Checks the volumes for wrong ones and then tries to fix the files.\n";
  }

}
