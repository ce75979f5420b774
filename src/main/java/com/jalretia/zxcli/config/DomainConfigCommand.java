/*
 * Declares the "domain" subcommand of the config group. It defines its arguments, module and usage
 * lines without an exec of its own.
 */
package com.jalretia.zxcli.config;

import com.jalretia.datatypes.ZxDomain;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DomainConfigCommand extends ZxCommand {

  public DomainConfigCommand(ConfigCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The domain argument is typed ZxDomain rather than String. Verb and domain pass true as the
    // third argument, while attribute and value pass false, as in the other scoped variants.
    return new ZxCLIParameter[] {
      new ZxCLIParameter("command", "command", true, String.class).setExample("set|get|empty"),
      new ZxCLIParameter("domainName", "objectName", true, ZxDomain.class),
      new ZxCLIParameter("attribute", "attribute", false, String.class),
      new ZxCLIParameter("value", "value", false, String.class),
    };
  }

  @Override
  public String getModuleName() {
    return "ZxConfig";
  }

  @Override
  public String getCommandName() {
    return "domain";
  }

  @Override
  public String getDescription() {
    return "domain config";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite config domain get domainName attribute debranded"
        + "\nzxsuite config domain set domainName attribute debranded value true"
        + "\nzxsuite config domain empty domainName attribute debranded";
  }
}
