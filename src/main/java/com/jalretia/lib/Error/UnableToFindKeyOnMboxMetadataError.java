/*
 * Account configuration error for a key missing from mailbox metadata, recording the error text,
 * the numeric mailbox id under mbox, and the key.
 */
package com.jalretia.lib.Error;

public class UnableToFindKeyOnMboxMetadataError extends AccountConfigError
{
  public UnableToFindKeyOnMboxMetadataError(String key, int mboxid, String error)
  {
    super(ErrorCode.UNABLE_TO_FIND_KEY_ON_MAILBOX_METADATA);
    setDetail("error", error);
    setDetail("mbox", mboxid);
    setDetail("key", key);
  }
}
