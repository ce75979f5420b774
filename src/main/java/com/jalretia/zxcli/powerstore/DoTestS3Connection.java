/*
 * Declares testS3Connection, which takes one required bucket identifier. Like the orphaned-mailbox
 * command, it extends ZxCommand directly, so it returns its module name itself. Its constructor
 * accepts only a PowerstoreCommand parent.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Test the connection to an S3 bucket.
 */
public class DoTestS3Connection extends ZxCommand {

  /**
   * Constructor.
   */
  public DoTestS3Connection (PowerstoreCommand powerstoreCommand) {
    super (powerstoreCommand);
  }

  @Override
  public ZxCLIParameter[] getSchema () {
    ZxCLIParameter[] schema =
      {
        new ZxCLIParameter ("s3BucketConfigurationUuid", "bucketId", true, String.class),
      };
    return schema;
  }

  @Override
  public String getModuleName () {
    return "ZxPowerstore";
  }

  @Override
  public String getCommandName () {
    return "testS3Connection";
  }

  @Override
  public String getDescription () {
    return "Test the connection to an S3 bucket.";
  }

}
