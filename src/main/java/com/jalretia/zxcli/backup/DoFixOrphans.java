/*
 * Declares the doFixOrphans backup subcommand, paired with the operation name FixOrphans, which
 * supports progress display. Its one optional entry, backup_path, is sent under the request key
 * dataPath. The progress template lays out three counters: digests found, orphans found and bytes
 * deleted.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.datatypes.ZxPath;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoFixOrphans extends ZxBackupCommand {

  public DoFixOrphans(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandOperationName() {
    return "FixOrphans";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The CLI name backup_path differs from the request key dataPath, the same pairing DoPurge
    // uses.
    final ZxCLIParameter[] schema = {
      new ZxCLIParameter("backup_path", "dataPath", false, ZxPath.class),
    };
    return schema;
  }

  @Override
  public String getProgressTemplate() {
    // Each counter line holds one placeholder pairing the prefix 0 with a field name. The empty
    // string and the " -- " line only shape the layout.
    final String template =
        ""
            + " -- \n"
            + " Digests found: ${0,numDigestFound}\n"
            + " Orphans found: ${0,numOrphansFound}\n"
            + " Bytes deleted: ${0,bytesDeleted}\n";
    return template;
  }

  @Override
  public String getDescription() {
    return "Delete orphan digest files";
  }

  @Override
  public String getCommandName() {
    return "doFixOrphans";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup doFixOrphans\nDelete orphan digest files in the backup directory.";
  }

  @Override
  public boolean isProgressSupported() {
    return true;
  }
}
