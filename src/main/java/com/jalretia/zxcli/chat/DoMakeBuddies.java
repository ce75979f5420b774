/*
 * Makes every member of a distribution list buddies with each other. It prints a notice and then
 * delegates to the inherited exec.
 */
package com.jalretia.zxcli.chat;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoMakeBuddies extends ZxChatCommand
{
  public DoMakeBuddies(ZxCommand parent)
  {
    super(parent);
  }

  public ZxCLIParameter[] getSchema()
  {
    ZxCLIParameter[] schema = new ZxCLIParameter[]{
      new ZxCLIParameter("distribution_list", "list", true, String.class),
    };
    return schema;
  }

  @Override
  public int exec(String[] args) throws Exception
  {
    // The notice is printed before super.exec sends anything, because the run can take a long
    // time.
    System.out.println("Sending command to the server, this command may take few minutes");
    return super.exec(args);
  }

  public String getCommandName()
  {
    return "doMakeBuddies";
  }

  public String getDescription()
  {
    return "Makes all users in a distribution list friends with each other";
  }

  @Override
  public String getUsageExample()
  {
    // The count grows as n * (n - 1), because each member gets an entry for every other member:
    // 100 members give 100 * 99 = 9900.
    return "zxsuite chat doMakeBuddies example_list@example.com" + "\n"
           + "Makes all the users in example_list@example.com ZxChat buddies with each other." + "\n" + "\n"
           + "** NOTE ** This command can create a lot of entries in the ZxChat buddy database." + "\n"
           + "           For example, if there are 100 members in the distribution list, the entries" + "\n"
           + "           added to the database will be 100 * 99 = 9900";
  }
}
