/*
 * Chat zimlet deployment failure, with free-text details stored under the details key.
 */
package com.jalretia.lib.Error;

public class UnableToDeployChatZimletError extends ZxError
{
  public UnableToDeployChatZimletError(String details)
  {
    super(ErrorCode.UNABLE_TO_DEPLOY_CHAT_ZIMLET);
    setDetail("details", details);
  }
}
