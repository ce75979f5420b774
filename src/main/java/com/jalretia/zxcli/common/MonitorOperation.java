/*
 * Implements a module's monitor command. It parses an operation UUID and optional host, asks that
 * host for the operation's name, and finds the command in the command tree whose operation name
 * matches. It then follows the operation's progress with that command's progress template. A
 * ZxError during lookup, or a name with no matching command, prints an unable-to-monitor message
 * instead.
 */
package com.jalretia.zxcli.common;

import com.jalretia.lib.Error.CannotRetrieveOperationNameError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.util.List;
import java.util.UUID;

public abstract class MonitorOperation extends ZxCommand {
  public MonitorOperation(ZxCommand parent) {
    super(parent);
  }

  @Override public ZxCLIParameter[] getSchema() {
    ZxCLIParameter[] zxCLIParameters = {
      new ZxCLIParameter("operation_uuid", "operationId", true, UUID.class),
      new ZxCLIParameter("operation_host", "operationHost", false, String.class)
    };
    return zxCLIParameters;
  }

  @Override public int exec(String[] args) throws Exception {
    JSONObject tmp = new JSONObject();
    // Seeded before parsing so the optional host defaults to localhost when not given.
    tmp.put("operationHost", "localhost");
    new ZxDefaultParser(this.getSchema()).applySchema(tmp, args);

    // UUID.fromString throws IllegalArgumentException on a malformed id, which is not caught here.
    UUID operationId = UUID.fromString(tmp.getString("operationId"));
    String host = tmp.getString("operationHost");

    try {
      // The search starts from the root command, so it covers the whole tree.
      ZxCommand commandToMonitor = this
        .getOperationCommand(getRoot(), this.getOperationName(this.getModuleName(), operationId, host));
      if (commandToMonitor == null) {
        System.out.println("Unable to monitor operation " + operationId);
        // Handled failures, like success, return 0.
        return 0;
      }
      ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
      monitor
        .monitorProgress(this.getModuleName(), operationId, host, true,
          commandToMonitor.getProgressTemplate());
    } catch (ZxError e) {
      System.out.println("Unable to monitor operation " + operationId);
      return 0;
    }

    return 0;
  }

  /**
   * Depth-first search that checks a command's subcommands before the command itself, returning
   * the first match in subcommand order, or null if nothing in the tree matches.
   */
  private ZxCommand getOperationCommand(ZxCommand command, String operationName) {
    List<ZxCommand> subCommands = command.getSubCommands();
    for (ZxCommand cmd : subCommands) {
      ZxCommand opCom = getOperationCommand(cmd, operationName);
      if (opCom == null) {
        continue;
      }
      return opCom;
    }

    if (operationName.equals(command.getCommandOperationName())) {
      return command;
    }

    return null;
  }

  @Override public String getCommandName() {
    return "monitor";
  }

  @Override public String getDescription() {
    return "Monitor a running operation";
  }

  private String getOperationName(String module, UUID uuid, String host)
    throws ZxError, JSONException {
    JSONObject request = new JSONObject();
    request.put("module", module);
    request.put("action", "getOperation");
    request.put("operationId", uuid.toString());

    // The request goes to the host given by the arguments, not getHost(), and that host's entry is
    // then read from the response map.
    JSONObject info = getCommandExecutor().doRequest(request, host);

    JSONObject hostObject = info.getJSONObject("response").getJSONObject(host);
    // A failed entry prints its error to stderr and then throws CannotRetrieveOperationNameError
    // instead of returning a name.
    if (hostObject.getBoolean("ok") == false) {
      String error = hostObject.getString("error");
      if (error == null) {
        System.err.println(new ZxResponseFormatter().format(info, isJSONOutput()));
      } else {
        ZxError zxError = new ZxError(hostObject.getJSONObject("error"));
        System.err.println(zxError.getMessage() + "\n");
      }
      throw new CannotRetrieveOperationNameError();
    } else {
      JSONObject response = hostObject.getJSONObject("response");
      return response.getString("name");
    }
  }

}
