/*
 * Declares the doFixShares backup subcommand, paired with the operation name FixShares, whose
 * single required argument names an id-map file.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoFixShares extends ZxBackupCommand {

  public DoFixShares(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The CLI name import_idmap_file maps to the request key mapname. The usage example passes the
    // file name positionally and describes it as a file in the backup directory.
    final ZxCLIParameter[] schema = {
      new ZxCLIParameter("import_idmap_file", "mapname", true, String.class),
    };
    return schema;
  }

  @Override
  public String getCommandOperationName() {
    return "FixShares";
  }

  @Override
  public String getDescription() {
    return "Try to fix all shares on local accounts";
  }

  @Override
  public String getCommandName() {
    return "doFixShares";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup doFixShares idmap_file\n"
        + "Fixes the shares' consistency after an import according to the mapping contained in the /opt/zimbra/backup/jalretia/idmap_file\t\n";
  }
}
