/*
 * Declares the hidden hazelcast command in the ZxCore module, whose schema gives the request keys
 * that HazelcastHandler reads. Every option is optional and defaults to an empty string.
 */
package com.jalretia.zxcli.core;

import com.jalretia.zxcli.ZxCLIParameter;

public class HazelcastCommand extends ZxCoreCommand {

  public HazelcastCommand(final CoreCommand coreCommand) {
    super(coreCommand);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The CLI option get is sent as getEntry, the key the handler looks up; the other options keep
    // their names.
    final ZxCLIParameter[] schema = {new ZxCLIParameter("get", "getEntry", false, String.class).setDefaultValue(""), new ZxCLIParameter("set", "set", false, String.class).setDefaultValue(""), new ZxCLIParameter("value", "value", false, String.class).setDefaultValue(""), new ZxCLIParameter("map", "map", false, String.class).setDefaultValue(""), new ZxCLIParameter("remove", "remove", false, String.class).setDefaultValue(""), new ZxCLIParameter("query", "query", false, String.class).setDefaultValue("")};
    return schema;
  }

  @Override
  public String getCommandName() {
    return "hazelcast";
  }

  @Override
  public String getDescription() {
    return "Hazelcast Service";
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
