/*
 * Declares the volume-to-volume blob move command: two required volume names, progress support,
 * and a template of blob and megabyte counters. Three different names are returned:
 * doVolumeToVolumeMove by getCommandName, doMoveVolumeBlobs by getPAPIRequestName, and
 * MoveVolumeBlobs as the operation name.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoMoveVolumeBlobs extends ZxPowerstoreCommand {

  public DoMoveVolumeBlobs (ZxCommand parent) {
    super (parent);
  }

  @Override
  public ZxCLIParameter[] getSchema () {
    // The usage example passes both names positionally in this order, source first and destination
    // second.
    ZxCLIParameter[] schema = {
        new ZxCLIParameter ("source_volume_name", "srcVolumeName", true, String.class),
        new ZxCLIParameter ("destination_volume_name", "dstVolumeName", true, String.class)
    };
    return schema;
  }

  @Override
  public String getCommandOperationName () {
    return "MoveVolumeBlobs";
  }

  @Override
  public String getProgressTemplate () {
    return " -- \n"
        + " Checked Mailboxes:  ${0,numCheckedMailbox}\n"
        + " Moved Blobs:        ${0,numMovedBlobs}\n"
        + " Copied Blobs:       ${0,numCopiedBlobs}\n"
        + " Linked Blobs:       ${0,numLinkedBlobs}\n"
        + " Skipped Blobs:      ${0,numSkippedBlobs}\n"
        + " Total MB Read:      ${0,numMBytesRead}\n"
        + " Total MB Written:   ${0,numMBytesWritten}\n"
        + " Total MB Saved:     ${0,numMBytesSaved}\n";
  }

  @Override
  public String getDescription () {
    return "Start the doMoveVolumeBlobs operation.";
  }

  @Override
  public String getCommandName () {
    // This differs from the getPAPIRequestName value below, so renaming one leaves the other
    // unchanged.
    return "doVolumeToVolumeMove";
  }

  @Override
  public String getPAPIRequestName () {
    return "doMoveVolumeBlobs";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite powerstore doVolumeToVolumeMove sourceVolume destVolume\n"
               + "Moves the whole sourceVolume to destVolume";
  }
  
  @Override
  public boolean isProgressSupported () {
    return true;
  }
  
}
