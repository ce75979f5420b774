/*
 * Signals KEY_NOT_FOUND, keeping the missing key as the 'key' detail and making it readable
 * through getKey.
 */
package com.jalretia.lib.Error;

public class KeyNotFoundError extends ZxError
{
  private final String mKey;

  public KeyNotFoundError(String key)
  {
    super(ErrorCode.KEY_NOT_FOUND);
    setDetail("key", key);
    mKey = key;
  }

  public String getKey()
  {
    return mKey;
  }

}
