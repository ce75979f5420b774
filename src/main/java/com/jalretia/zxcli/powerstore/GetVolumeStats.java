/*
 * Declares getVolumeStats, which takes a required volume name and two optional flags, one for
 * volume size and one for blob count. Both flags default to "false".
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class GetVolumeStats extends ZxPowerstoreCommand {

  public GetVolumeStats (ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema ()
  {
    // Only volume_name is required. The usage text warns that show_volume_size and show_blob_num
    // are IO intensive, which is why they stay off unless given.
    ZxCLIParameter[] schema = {
      new ZxCLIParameter ("volume_name", "volumeName", true, String.class),
      new ZxCLIParameter ("show_volume_size", "showSize", false, Boolean.class).setDefaultValue ("false"),
      new ZxCLIParameter ("show_blob_num", "showNumBlobs", false, Boolean.class).setDefaultValue ("false")
    };
    return schema;
  }
  @Override
  public String getCommandName () {
    return "getVolumeStats";
  }

  @Override
  public String getUsageExample()
  {
    return "**BE CAREFUL** show_volume_size and show_blob_num options are "
               + "IO intensive and thus disabled by default\n\n"
               + "zxsuite powerstore getVolumeStats volumeName\n"
               + "Shows stats for the volume with name equal to volumeName";
  }

  @Override
  public String getDescription()
  {
    return "Show space occupation, number of items and blobs contained in a volume";
  }
}
