/*
 * Account configuration error for a missing config revision, recording the config as a detail.
 */
package com.jalretia.lib.Error;

public class UnableToFindConfigRevisionError extends AccountConfigError
{

  public UnableToFindConfigRevisionError(String config)
  {
    super(ErrorCode.UNABLE_TO_FIND_CONFIG_REVISION);
    setDetail("config", config);
  }

}
