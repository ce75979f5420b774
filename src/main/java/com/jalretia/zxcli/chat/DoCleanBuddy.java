/*
 * Defines a command that takes a single required account. Its command name, doClearBuddy, differs
 * from the request name doCleanBuddy returned by getPAPIRequestName, and exec is inherited from
 * ZxChatCommand.
 */
package com.jalretia.zxcli.chat;

import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoCleanBuddy extends ZxChatCommand
{
  public DoCleanBuddy(ZxCommand parent)
  {
    super(parent);
  }

  public ZxCLIParameter[] getSchema()
  {
    ZxCLIParameter[] schema = new ZxCLIParameter[]{
        new ZxCLIParameter("user", "user", true, ZxAccountName.class)
    };
    return schema;
  }

  public String getCommandName()
  {
    return "doClearBuddy";
  }

  public String getPAPIRequestName()
  {
    return "doCleanBuddy";
  }

  public String getDescription()
  {
    return "Test command to clear buddy from chat db";
  }
}
