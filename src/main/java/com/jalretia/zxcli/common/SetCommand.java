/*
 * Implements a module's setProperty command. It takes exactly one property name and value as
 * positional arguments and sends them as a setPublicProperties request for the subclass's module
 * to the current host. It then prints the formatted reply.
 */
package com.jalretia.zxcli.common;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

public abstract class SetCommand extends ZxCommand {
  public SetCommand(ZxCommand parent) {
    super(parent);
  }

  @Override public ZxCLIParameter[] getSchema() {
    ZxCLIParameter[] zxCLIParameters = {
      new ZxCLIParameter("property_name", "propertyName", true, String.class),
      new ZxCLIParameter("property_value", "propertyValue", true, String.class)
    };
    return zxCLIParameters;
  }

  @Override public int exec(String[] args) throws Exception {
    // Extra arguments print an error line before the syntax and help; either way the command
    // returns 0 without sending anything.
    if (args.length > 2) {
      System.err.println("command setProperty can set one property at a time\n");
      System.out.println(
        new ZxSyntaxGenerator(this).getSyntax()
          + "\n"
          + new ZxDefaultHelpGenerator(this).getHelp()
      );

      return 0;
    }

    // Too few arguments print only the syntax and help.
    if (args.length < 2) {
      System.out.println(
        new ZxSyntaxGenerator(this).getSyntax()
          + "\n"
          + new ZxDefaultHelpGenerator(this).getHelp()
      );
      return 0;
    }

    String property = args[0];
    // Only the value is lowercased: arguments Foo and TRUE send property Foo with value true.
    String value = args[1].toLowerCase();

    JSONObject request = new JSONObject();
    request.put("module", getModuleName());
    request.put("action", "setPublicProperties");
    request.put("properties", new JSONObject().put(property, value));

    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    String out = new ZxResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);

    return 0;
  }

  @Override public String getCommandName() {
    return "setProperty";
  }

  @Override public String getDescription() {
    return "Set configuration property";
  }
}
