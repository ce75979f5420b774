/*
 * Declares the hidden doFixLotusContactsImport backup subcommand, paired with the operation name
 * FixLotusContactsImport, whose schema has one optional entry for accounts.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoFixLotusContactsImport extends ZxBackupCommand {

  public DoFixLotusContactsImport(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The only entry, accounts, has the false flag that sibling schemas give to arguments their
    // usage examples leave out. It is typed as ZxAccountName rather than as a plain string.
    final ZxCLIParameter[] schema = {
      new ZxCLIParameter("accounts", "accounts", false, ZxAccountName.class),
    };
    return schema;
  }

  @Override
  public String getCommandOperationName() {
    return "FixLotusContactsImport";
  }

  @Override
  public boolean isHidden() {
    return true;
  }

  @Override
  public String getCommandName() {
    return "doFixLotusContactsImport";
  }

  /**
   * The description puts the invocation line before the summary, which other commands keep in
   * getUsageExample instead.
   */
  @Override
  public String getDescription() {
    return "zxsuite backup doFixLotusContactsImport\nFix contacts imported from lotus\n";
  }
}
