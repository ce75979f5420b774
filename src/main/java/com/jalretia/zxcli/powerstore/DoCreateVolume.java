/*
 * Command that creates a volume on the server. exec fills a doCreateVolume request from the
 * arguments with ZxDefaultParser and validates the volumeType against a fixed set of names. Only
 * then does it send the request to the host, print the formatted response and pass the response to
 * ZxOperationProgressMonitor.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.datatypes.ZxMultipleChoice;
import com.jalretia.datatypes.ZxPath;
import com.jalretia.lib.Error.InvalidVolumeTypeError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.util.HashMap;

public class DoCreateVolume extends ZxPowerstoreCommand {
  /**
   * Maps the lower-case names primary, secondary and index to numbers; checkVolumeType only tests
   * whether a name is a key.
   */
  private static final HashMap<String, Integer> volumeTypeMap = new HashMap<String, Integer>() {{
    put("primary",1);
    put("secondary",2);
    put("index",10);
  }};

  public DoCreateVolume(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The first three entries are mandatory, so ZxDefaultParser binds them by position in this order and
    // requires at least three arguments; the optional ones are given as name/value pairs.
    final ZxCLIParameter[] schema = {
      new ZxCLIParameter("volume_type",              "volumeType",      true, ZxMultipleChoice.class).setExample("primary|secondary|index"),
      new ZxCLIParameter("volume_name",              "volumeName",      true, String.class          ),
      new ZxCLIParameter("volume_path",              "volumePath",      true, ZxPath.class          ),
      new ZxCLIParameter("volume_compressed",        "volumeCompressed",false, Boolean.class        ).setDefaultValue("false"),
      new ZxCLIParameter("compression_threshold_bytes","volumeThreshold",false, Long.class)           .setDefaultValue("4096"),
    };
    return schema;
  }

  @Override
  public int exec(String[] args) throws Exception {
    final JSONObject request = new JSONObject();

    request.put("module", "ZxPowerstore");
    request.put("action", "doCreateVolume");

    new ZxDefaultParser(getSchema()).applySchema(request, args);

    // Runs after parsing, so volumeType is already in the request, and an unknown type throws
    // before anything is sent.
    checkVolumeType(request);

    final JSONObject info = getCommandExecutor().doRequest(request, getHost());
    // Unlike DoAddHsmPolicy, no newline is appended to the output here.
    final String out = new ZxResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);

    new ZxOperationProgressMonitor(this).monitorProgress("ZxPowerstore", info);

    return 0;
  }

  @Override
  public String getDescription() {
    return "Create a volume on the server";
  }

  @Override
  public String getCommandName() {
    return "doCreateVolume";
  }

  @Override
  public String getUsageExample() {
    // Traced through ZxDefaultParser, this example has three positional values and two name/value
    // pairs: mandatory = 3 and optionals = 2, so its 7 arguments equal 3 + 2 * 2 and pass.
    return "zxsuite powerstore docreatevolume secondary \"volume B\" \"/opt/zimbra/store_B/\" volume_compressed true compression_threshold_bytes 4096\n"
          + "Creates a new secondary volume named \"volume B\" in /opt/zimbra/store_B/, "
          + "with compression and compression threshold to 4096 bytes";
  }

  public static void checkVolumeType(JSONObject request) throws InvalidVolumeTypeError {
    // Lower-casing makes the check case-insensitive. "Secondary" becomes "secondary" and is found.
    // "tertiary" is not a key, so volumeType stays null and InvalidVolumeTypeError is thrown.
    final String volumeTypeString = request.getString("volumeType").toLowerCase();
    Integer volumeType = null;
    if(volumeTypeMap.containsKey(volumeTypeString))
      volumeType = volumeTypeMap.get(volumeTypeString);
    if (volumeType == null)
      throw new InvalidVolumeTypeError();
  }

}
