/*
 * Sends a request to delete all admin delegation settings, but only after the user supplies an
 * exact confirmation phrase. exec builds the JSON request, lets the default parser fill it from
 * the arguments, and compares the confirm value with confString. Only on a match does it send the
 * request, print the formatted reply and monitor the operation's progress.
 */
package com.jalretia.zxcli.core;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.op.ModuleName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoDeleteAllDelegatedRights extends ZxCoreCommand {

  public DoDeleteAllDelegatedRights(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
      new ZxCLIParameter("confirm", "confirm", true, String.class)
        .setExample("confirmation string")
    };
  }

  @Override
  public int exec(String[] args) throws Exception {

    // The fixed fields go in first. applySchema then fills the same object from args, and the
    // check below reads the confirm entry from it.
    final JSONObject request = new JSONObject();
    request.put("module", "ZxCore");
    request.put("action", "doDeleteAllDelegatedRights");
    request.put("message", true);
    new ZxDefaultParser(getSchema()).applySchema(request, args);

    // A missing confirm entry yields "" and fails the check. The comparison ignores case, so the
    // phrase typed in all lower case still passes.
    String confirmation = request.optString("confirm", "");
    if (confirmation.equalsIgnoreCase(confString)) {
      // The phrase is overwritten with boolean true before sending, so the request carries a flag,
      // not the text.
      request.put("confirm", true);
      final JSONObject info = getCommandExecutor().doRequest(request, getHost());

      System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));
      new ZxOperationProgressMonitor(this).monitorProgress("ZxCore", info);
      return 0;
    } else {
      System.out.println("Invalid confirmation string.");
      System.out.println("No action was performed.");
      return 0;
    }
  }

  /**
   * The phrase the confirm argument must equal, ignoring case. getUsageExample quotes it too.
   */
  public static final String confString =
    "I read the documentation and want to delete all Admin Delegation settings";

  @Override
  public String getCommandName() {
    return "doDeleteAllDelegatedRights";
  }

  @Override
  public String getDescription() {
    return "This command deletes both " + ModuleName.ADMIN.getCommercialName()
      + " and Zimbra's own Admin Delegation settings";
  }

  @Override
  public String getUsageExample() {
    return "***Warning***: This command will delete both " + ModuleName.ADMIN.getCommercialName()
      + " and Zimbra's own Admin\n"
      + "Delegation settings reverting the Admin Delegation configuration to that of a fresh Zimbra installation.\n"
      + "Please read the documentation carefully before executing this command.\n\n"
      + "Use the value \"" + confString + "\" as 'confirmation string' in order\n"
      + "to make sure you don't execute this command inadvertently.\n"
      + "No action was performed.\n";
  }
}
