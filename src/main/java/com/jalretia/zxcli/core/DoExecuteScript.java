/*
 * Declares the hidden core doExecuteScript command. It takes a script file or directory and a
 * Boolean zipped flag, and inherits execution from ZxCoreCommand.
 */
package com.jalretia.zxcli.core;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoExecuteScript extends ZxCoreCommand {

  public DoExecuteScript(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // scriptFile passes true as the third argument and zipped passes false. The example texts say
    // scriptFile may be a file or directory, and that zipped marks it as a zip.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("scriptFile", "scriptFile", true, String.class)
        .setExample("specify which is the file or directory to execute."),
      new ZxCLIParameter("zipped", "zipped", false, Boolean.class)
        .setExample("specify that the file is a zip.")
    };
  }

  @Override
  public boolean isHidden() {
    return true;
  }

  @Override
  public String getCommandName() {
    return "doExecuteScript";
  }

  @Override
  public String getDescription() {
    return "Execute a single Python script, a directory with Python files or a "
      + "compressed file with Python scripts in it.";
  }
}
