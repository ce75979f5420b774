/*
 * Password encryption failure, carrying caller-supplied details text.
 */
package com.jalretia.lib.Error;

public class UnableToEncryptPasswordError extends ZxError
{
  public UnableToEncryptPasswordError(String details)
  {
    super(ErrorCode.UNABLE_TO_ENCRYPT_PASSWORD);
    setDetail("details", details);
  }
}
