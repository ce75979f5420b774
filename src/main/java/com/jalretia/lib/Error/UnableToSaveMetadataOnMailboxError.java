/*
 * Signals metadata that could not be saved on a mailbox, with the mailbox id under "mboxID" and
 * the validation message under the key "size".
 */
package com.jalretia.lib.Error;

public class UnableToSaveMetadataOnMailboxError extends ZxError
{
  /**
   * Lets the caller choose the error code while keeping the same two details.
   */
  public UnableToSaveMetadataOnMailboxError(ErrorCode error, int mboxID, String metadataValidationError)
  {
    super(error);
    setDetail("mboxID", mboxID);
    setDetail("size", metadataValidationError);
  }

  public UnableToSaveMetadataOnMailboxError(int mboxID, String metadataValidationError)
  {
    super(ErrorCode.UNABLE_TO_SAVE_METADATA_ON_MAILBOX);
    setDetail("mboxID", mboxID);
    setDetail("size", metadataValidationError);
  }
}
