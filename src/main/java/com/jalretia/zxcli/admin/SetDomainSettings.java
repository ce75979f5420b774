/*
 * Defines an admin command that builds a ZxAdmin "setDomainSettings" request, fills it from the
 * command-line arguments through the parameter schema, sends it to the host through the command
 * executor, prints the formatted reply and then passes that reply to a progress monitor. Only the
 * domain is required. The four limit and quota parameters are optional and carry "no action" as
 * their default value.
 */
package com.jalretia.zxcli.admin;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class SetDomainSettings extends ZxAdminCommand {

  public SetDomainSettings(ZxCommand parent) {
    super(parent);
  }
  @Override
  public ZxCLIParameter[] getSchema() {
    // Only domain is built with true as its third argument. The two COS parameters take
    // comma-separated name:limit pairs, as their example string shows. The usage text says
    // reset_cos_limits replaces every COS limit, while add_cos_limits leaves the other COS
    // settings alone.
    ZxCLIParameter[] schema = {
      new ZxCLIParameter("domain", "domain", true, String.class),
      new ZxCLIParameter("account_limit", "accountLimit", false, Integer.class).setDefaultValue("no action"),
      new ZxCLIParameter("domain_account_quota", "domainAccountQuota", false, String.class).setDefaultValue("no action"),
      new ZxCLIParameter("reset_cos_limits", "resetCosLimits", false, String.class).setExample("cosname1:limit1,cosname2:limit2").setDefaultValue("no action"),
      new ZxCLIParameter("add_cos_limits", "addCosLimits", false, String.class).setExample("cosname1:limit1,cosname2:limit2").setDefaultValue("no action"),
    };
    return schema;

  }

  @Override
  public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();
    request.put("module", "ZxAdmin");
    request.put("action", "setDomainSettings");
    // These two fixed fields are put in before any argument is parsed, so every request starts
    // with them; StressTestQuotaUsage sends neither.
    request.put("message", true);
    request.put("requestIp", "127.0.0.1");
    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    // Arguments are applied after the fixed fields, following the schema; for example "example.com
    // account_limit 100" from the usage text.
    parser.applySchema(request, args);
    JSONObject info = this.getCommandExecutor().doRequest(request, this.getHost());
    System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));
    // Monitoring starts only after the reply is printed, and it uses the same module name as the
    // request.
    new ZxOperationProgressMonitor(this).monitorProgress("ZxAdmin", info);
    return 0;
  }

  @Override
  public String getCommandName() {
    return "setDomainSettings";
  }

  @Override
  public String getDescription() {
    return "Sets domain max account quota and account limit";
  }


  @Override
  public String getUsageExample() {
    return "\n"
      +"zxsuite admin setDomainSettings example.com account_limit 100 domain_account_quota 100mb reset_cos_limits cos1:30,cos2:80\n\n"
      +"Sets a global account limit on the domain example.com of 100 accounts, with a domain account quota of 100 megabytes,\n"
      +"and with cos account limits of 30 for cos1 and 80 for cos2 (removing other cos settings).\n\n"
      +"zxsuite admin setDomainSettings example.com add_cos_limits cos1:30\n\n"
      +"Sets cos account limits of 30 for cos1 (leaving other cos settings unchanged).";
  }

}
