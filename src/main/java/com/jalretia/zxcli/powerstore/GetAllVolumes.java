/*
 * Declares getAllVolumes, a command without parameters that supplies only its name, description
 * and usage text. The module name comes from ZxPowerstoreCommand.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.zxcli.ZxCommand;

public class GetAllVolumes extends ZxPowerstoreCommand {

  public GetAllVolumes (ZxCommand parent) {
    super (parent);
  }

  @Override
  public String getUsageExample() {
    return "zxsuite powerstore getAllVolumes\nShows info about all the volumes";
  }

  @Override
  public String getDescription() {
    return "Prints all the volumes present in the server";
  }

  @Override
  public String getCommandName () {
    return "getAllVolumes";
  }

}
