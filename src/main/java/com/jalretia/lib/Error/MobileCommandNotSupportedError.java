/*
 * Invalid-command error with INVALID_MOBILE_COMMAND that passes the command up and also keeps it
 * for getCommand.
 */
package com.jalretia.lib.Error;

public class MobileCommandNotSupportedError extends InvalidCommandError
{

  private String mCmd;

  public MobileCommandNotSupportedError(String cmd)
  {
    super(ErrorCode.INVALID_MOBILE_COMMAND, cmd);
    mCmd = cmd;
  }

  public String getCommand()
  {
    return mCmd;
  }

}
