/*
 * Sends a ZxAdmin "stressTestQuotaUsageHandler" request, prints the formatted reply and then hands
 * the reply to the progress monitor, following the same steps as SetDomainSettings. It sets no
 * message or requestIp fields.
 */
package com.jalretia.zxcli.admin;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class StressTestQuotaUsage extends ZxAdminCommand {

  public StressTestQuotaUsage(ZxCommand parent) {
    super(parent);
  }

  @Override
  public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();
    request.put("module", "ZxAdmin");
    request.put("action", "stressTestQuotaUsageHandler");
    // getSchema is not overridden in this class, so the parameters it accepts come from the
    // inherited schema.
    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    parser.applySchema(request, args);
    JSONObject info = this.getCommandExecutor().doRequest(request, this.getHost());
    System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));
    new ZxOperationProgressMonitor(this).monitorProgress("ZxAdmin", info);
    return 0;
  }

  @Override
  public String getCommandName() {
    // The command name is the same string as the action sent in exec.
    return "stressTestQuotaUsageHandler";
  }

  @Override
  public String getDescription() {
    return "QuotaUsageDataHandler stress test";
  }

  @Override
  public String getUsageExample() { return "zxsuite admin stressTestQuotaUsageHandler"; }
}
