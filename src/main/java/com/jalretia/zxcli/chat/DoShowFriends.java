/*
 * Defines doShowBuddies. Its empty schema declares no arguments, and exec is inherited from
 * ZxChatCommand.
 */
package com.jalretia.zxcli.chat;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoShowFriends extends ZxChatCommand
{
  public DoShowFriends(ZxCommand parent)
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
    return "doShowBuddies";
  }

  public String getDescription()
  {
    return "Shows the chat buddies";
  }
}
