/*
 * Declares the getAllOperations core command; its reply is rendered by the formatter passed to the
 * constructor, and execution is inherited.
 */
package com.jalretia.zxcli.core;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxFormatter;

public class GetAllOperations extends ZxCoreCommand {

  public GetAllOperations(final ZxCommand parent, final ZxFormatter responseFormatter) {
    super(parent, responseFormatter);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The CLI flag verbose is sent under the key showHiddenOperations and defaults to "false", so
    // it is sent as false unless the user sets it.
    final ZxCLIParameter[] schema = {new ZxCLIParameter("verbose", "showHiddenOperations", false, Boolean.class).setDefaultValue("false")};
    return schema;
  }

  @Override
  public String getUsageExample() {
    return "zxsuite core getAllOperations\n" +
        "Shows all running and queued operations";
  }

  @Override
  public String getDescription() {
    return "Displays all running and queued operations";
  }

  @Override
  public String getCommandName() {
    return "getAllOperations";
  }

}
