/*
 * Signals configuration that could not be saved on a mailbox, with the mailbox id under "mboxID".
 */
package com.jalretia.lib.Error;

public class UnableToSaveConfigurationOnMailboxError extends ZxError
{
  public UnableToSaveConfigurationOnMailboxError(int mboxID)
  {
    super(ErrorCode.UNABLE_TO_SAVE_CONFIGURATION_ON_MAILBOX);
    setDetail("mboxID", mboxID);
  }
}
