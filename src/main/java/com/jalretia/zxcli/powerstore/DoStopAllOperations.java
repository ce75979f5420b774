/*
 * Declares doStopAllOperations with no parameters of its own. It overrides only its name,
 * description and usage text, and the module name comes from ZxPowerstoreCommand.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.zxcli.ZxCommand;

public class DoStopAllOperations extends ZxPowerstoreCommand {

  public DoStopAllOperations (ZxCommand parent) {
    super (parent);
  }

  @Override
  public String getUsageExample() {
    return "zxsuite powerstore doStopAllOperations\nStops all running and queued operations";
  }

  @Override
  public String getCommandName () {
    return "doStopAllOperations";
  }

  @Override
  public String getDescription () {
    return "Stops all running operations and empties the operations queue";
  }

}
