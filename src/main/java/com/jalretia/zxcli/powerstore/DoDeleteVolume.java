/*
 * Command that deletes one volume, named by the first argument. exec copies that argument straight
 * into a doDeleteVolume request and sends it to the host. It then prints the formatted response
 * and passes the response to ZxOperationProgressMonitor.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoDeleteVolume extends ZxPowerstoreCommand {
  public DoDeleteVolume(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    final ZxCLIParameter[] schema = {
      new ZxCLIParameter("volume_name", "volumeName", true, String.class),
    };
    return schema;
  }

  @Override
  public int exec(String[] args) throws Exception {
    // No schema parser runs here. args[0] is used as is: an empty args array throws
    // ArrayIndexOutOfBoundsException, an empty name is not rejected, and any further arguments are
    // ignored.
    final String volumeName = args[0];

    final JSONObject request = new JSONObject();
    request.put("module" , "ZxPowerstore");
    request.put("action" ,  "doDeleteVolume");
    request.put("volumeName" , volumeName);

    // The request is sent with no check that the volume exists; any such error comes back from the
    // host's response.
    final JSONObject info      = getCommandExecutor().doRequest(request, getHost());
    final String     out    = new ZxResponseFormatter().format(info , isJSONOutput());
    System.out.println(out);

    new ZxOperationProgressMonitor(this).monitorProgress("ZxPowerstore", info);

    return 0;
  }

  @Override
  public String getUsageExample() {
    return "zxsuite powerstore dodeletevolume hsm\n"
            + "Deletes volume with name hsm";
  }

  @Override
  public String getDescription() {
    return "Delete a specific volume on the server";
  }

  @Override
  public String getCommandName() {
    return "doDeleteVolume";
  }
}
