/*
 * Removes the buddy relation between two accounts. It declares two required account parameters
 * with a name, description and example, and inherits exec from ZxChatCommand.
 */
package com.jalretia.zxcli.chat;

import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoRemoveBuddies extends ZxChatCommand
{
  public DoRemoveBuddies(ZxCommand parent)
  {
    super(parent);
  }

  /**
   * Both accounts are required, and there are no nickname options as there are in doAddBuddies.
   */
  public ZxCLIParameter[] getSchema()
  {
    ZxCLIParameter[] schema = new ZxCLIParameter[]
    {
      new ZxCLIParameter("user1", "user1", true, ZxAccountName.class),
      new ZxCLIParameter("user2", "user2", true, ZxAccountName.class)
    };
    return schema;
  }

  public String getCommandName()
  {
    return "doRemoveBuddies";
  }

  public String getDescription()
  {
    return "Unbuddy two users";
  }

  @Override
  public String getUsageExample()
  {
    return "zxsuite chat doRemoveBuddies john@example.com jack@example.com" + "\n"
           + "Unbuddies John and Jack in the ZxChat.";
  }
}
