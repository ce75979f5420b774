/*
 * Updates one volume by building a JSON request for the doUpdateVolume action of the ZxPowerstore
 * module and filling it from the parsed arguments. The request is sent to the host and the
 * formatted reply is printed. The schema identifies the volume by its current name and makes every
 * other setting optional, with most defaults set to the marker string inherited_value. After
 * printing, the same reply is handed to a progress monitor before exec returns 0.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.datatypes.ZxPath;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoUpdateVolume extends ZxPowerstoreCommand {

  public DoUpdateVolume (ZxCommand parent) {
    super (parent);
  }

  @Override
  public ZxCLIParameter[] getSchema () {
    // One shared marker serves as the default for each optional setting except current_volume, so
    // changing it here changes all of them together.
    String defaultValue = "inherited_value";
    ZxCLIParameter[] schema =
    {
        new ZxCLIParameter ("current_volume_name", "currentVolumeName", true, String.class),
        new ZxCLIParameter ("volume_type", "volumeType", false, String.class).setDefaultValue (defaultValue).setExample ("primary|secondary|index"),
        new ZxCLIParameter ("volume_name", "volumeName", false, String.class).setDefaultValue (defaultValue),
        new ZxCLIParameter ("volume_path", "volumePath", false, ZxPath.class).setDefaultValue (defaultValue),
        new ZxCLIParameter ("current_volume", "volumeCurrent", false, Boolean.class).setDefaultValue ("false"),
        new ZxCLIParameter ("volume_compressed", "volumeCompressed", false, String.class).setDefaultValue (defaultValue),
        new ZxCLIParameter ("compression_threshold", "volumeThreshold", false, String.class).setDefaultValue (defaultValue)
    };
    return schema;
  }

  @Override
  public int exec (String[] args)
      throws Exception
  {
    JSONObject request = new JSONObject();
    request.put("module", "ZxPowerstore");
    request.put("action", "doUpdateVolume");

    ZxDefaultParser parser = new ZxDefaultParser (getSchema());
    parser.applySchema (request, args);

    JSONObject info = getCommandExecutor ().doRequest (request, getHost ());
    // Unlike DoRemoveHsmPolicy and GetHsmPolicy, no newline is appended here, so no extra blank
    // line follows the output.
    String out = new ZxResponseFormatter ().format (info, isJSONOutput ());

    System.out.println (out);

    ZxOperationProgressMonitor om = new ZxOperationProgressMonitor (DoUpdateVolume.this);
    om.monitorProgress ("ZxPowerstore", info);

    return 0;

  }

  @Override
  public String getDescription () {
    return "Update a specific volume on the server";
  }

  @Override
  public String getCommandName () {
    return "doUpdateVolume";
  }

  @Override
  public String getUsageExample() {
    // The example passes the current name and the volume type positionally, then named pairs for
    // volume_name and volume_path.
    return "zxsuite powerstore doupdatevolume "
               + "oldName "
               + "secondary "
               + "volume_name \"example volume\" "
               + "volume_path \"/opt/zimbra/store_example/\"\n"
               + "Sets name of volume oldName to \"example volume\", "
               + "make it secondary, and set its path to /opt/zimbra/store_example/";
  }
}
