/*
 * Abstract base that fixes the module name of the powerstore subcommands extending it to
 * ZxPowerstore. Its two constructors forward a parent, and optionally a response formatter, to
 * ZxCommand.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxFormatter;

/**
 * Base class for remote commands managing the jalretia powerstore.
 */
public abstract class ZxPowerstoreCommand extends ZxCommand {

  public ZxPowerstoreCommand (ZxCommand parent) {
    super (parent);
  }

  public ZxPowerstoreCommand (ZxCommand parent, ZxFormatter responseFormatter) {
    super (parent, responseFormatter);
  }

  @Override
  public String getModuleName () {
    return "ZxPowerstore";
  }


}
