/*
 * Defines doClearChatDB with one optional boolean parameter, "iamsure", and inherits exec from
 * ZxChatCommand.
 */
package com.jalretia.zxcli.chat;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoClearChatDatabase extends ZxChatCommand
{
  public DoClearChatDatabase(ZxCommand parent)
  {
    super(parent);
  }

  public ZxCLIParameter[] getSchema()
  {
    ZxCLIParameter[] schema = new ZxCLIParameter[]
    {
      new ZxCLIParameter("iamsure", "iamsure", false, Boolean.class).setDefaultValue("false")
    };
    return schema;
  }

  public String getCommandName()
  {
    return "doClearChatDB";
  }

  public String getDescription()
  {
    return "Empties the chat buddies database";
  }
}
