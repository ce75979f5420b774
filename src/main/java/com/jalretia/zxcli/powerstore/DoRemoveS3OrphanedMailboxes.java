/*
 * Hidden command that extends ZxCommand directly rather than ZxPowerstoreCommand, so it returns
 * the ZxPowerstore module name itself. It takes one required volume name.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Remove directories of deleted mailboxes
 */
public class DoRemoveS3OrphanedMailboxes extends ZxCommand {

  /**
   * The constructor accepts only a PowerstoreCommand parent, so this command can only be created
   * under that parent.
   */
  public DoRemoveS3OrphanedMailboxes (PowerstoreCommand powerstoreCommand) {
    super (powerstoreCommand);
  }

  @Override
  public ZxCLIParameter[] getSchema () {
    ZxCLIParameter[] schema =
      {
        new ZxCLIParameter ("volume", "volume", true, String.class).setExample("volume name"),
      };
    return schema;
  }

  @Override
  public String getModuleName () {
    return "ZxPowerstore";
  }

  @Override
  public String getCommandName () {
    return "removeS3OrphanedMailboxes";
  }

  @Override
  public String getDescription () {
    return "Remove directories of deleted mailboxes in S3 store";
  }

  @Override
  public boolean isHidden() {
    return true;
  }

}
