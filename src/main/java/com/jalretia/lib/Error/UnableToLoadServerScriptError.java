/*
 * Shell server error for a server script that failed to load, recording the script.
 */
package com.jalretia.lib.Error;

public class UnableToLoadServerScriptError extends ShellServerError
{
  public UnableToLoadServerScriptError(String script)
  {
    super(ErrorCode.UNABLE_TO_LOAD_SERVER_SCRIPT);
    setDetail("script", script);
  }
}
