/*
 * Defines the doCleanup command. The empty schema declares no arguments, getPAPIRequestName
 * returns doCleanup, and exec is inherited from ZxChatCommand.
 */
package com.jalretia.zxcli.chat;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoCleanup extends ZxChatCommand
{
  public DoCleanup(ZxCommand parent)
  {
    super(parent);
  }

  public ZxCLIParameter[] getSchema()
  {
    ZxCLIParameter[] schema = new ZxCLIParameter[]{
    };
    return schema;
  }

  public String getCommandName()
  {
    return "doCleanup";
  }

  public String getPAPIRequestName()
  {
    return "doCleanup";
  }

  public String getDescription()
  {
    return "Remove deleted users/friendships and messages older than 30 days";
  }
}
