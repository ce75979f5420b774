/*
 * Declares the command that makes two accounts chat buddies. It supplies only parameters, name,
 * description and example, and it inherits exec from ZxChatCommand.
 */
package com.jalretia.zxcli.chat;

import com.jalretia.datatypes.ZxAccountName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoAddBuddies extends ZxChatCommand
{
  public DoAddBuddies(ZxCommand parent)
  {
    super(parent);
  }

  /**
   * Both accounts are required. Each optional nickname is the name the other user sees for that
   * account: in the usage example user1nick gives John the name Jack sees.
   */
  public ZxCLIParameter[] getSchema()
  {
    ZxCLIParameter[] schema = new ZxCLIParameter[]{
      new ZxCLIParameter("user1", "user1", true, ZxAccountName.class),
      new ZxCLIParameter("user2", "user2", true, ZxAccountName.class),
      new ZxCLIParameter("user1nick", "user1nick", false, String.class),
      new ZxCLIParameter("user2nick", "user2nick", false, String.class),
    };
    return schema;
  }

  public String getCommandName()
  {
    return "doAddBuddies";
  }

  public String getDescription()
  {
    return "Makes two users chat buddies";
  }

  @Override
  public String getUsageExample()
  {
    return "zxsuite chat doAddBuddies john@example.com jack@example.com user1nick \"My Best Friend\"" + "\n"
           + "Makes John and Jack ZxChat buddies. Jack will see John as 'My Best Friend' in the ZxChat.";
  }
}
